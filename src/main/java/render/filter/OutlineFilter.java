package render.filter;

/**
 * Outline stage; the app never builds one.
 */
public class OutlineFilter extends IdentityFilter {
}
