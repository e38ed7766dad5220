/**
 * Maps int keys to values over 16 chained buckets; get returns null for missing keys.
 */
public class IntMap {

	private Entry[] buckets = new Entry[16];

	public Object get(int key) {
		Entry entry = this.buckets[(key & 0x7fffffff) % this.buckets.length];

		while (entry != null) {
			if (entry.key == key) {
				return entry.value;
			}

			entry = entry.next;
		}

		return null;
	}
}
