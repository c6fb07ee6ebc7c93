/*
 * Edit fragment subclass that adds no members of its own.
 */
package app.edit.fragment;

public class FilterEditScreen extends EditFragment {
}
