package app.data.model;

/**
 * One folder (bucket) entry of the album: its label is the bucket name and its caption a path in
 * it.
 */
public class LabelItem {
    public int position;
    private String label;
    private String caption;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
