package unnamed;

// A silent stand-in for the phone's speaker: the resource file holds no music, so this only keeps
// which track plays on each channel (0 when none) for the script commands that start and stop it.
public class SoundPlayer {

    private final int[] playing = new int[4];

    public void play(int channel, int track) {
        playing[channel] = track;
    }

    // Ends the channel only when the given track is the one playing there.
    public void stop(int channel, int track) {
        if (playing[channel] == track)
            playing[channel] = 0;
    }
}
