package app.data.model;

/**
 * An entry of a folder list filled by MediaLoader; it carries no fields of its own.
 */
public class FolderItem {
}
