/**
 * Pairs an int key with an object value and links to another Entry, so entries can form a singly
 * linked chain.
 */
public class Entry {

	public int key;
	public Object value;
	public Entry next;
}
