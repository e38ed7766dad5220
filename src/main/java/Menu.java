/**
 * Indexed players: load one with a resource, loop and priority; unload, query playing, enable,
 * queue and stop.
 */
public interface Menu {

    public void loadPlayer(int index, int res, int loop, int priority);

    public void unload(int index);

    public boolean isPlaying(int index);

    public void setEnabled(boolean enabled);

    public void queue(int xLeft, int index);

    public void stopCurrent(int index);
}
