package unnamed;

/**
 * Takes the folder chosen in the file browser.
 */
public interface PathListener {
    void open(String path);
}
