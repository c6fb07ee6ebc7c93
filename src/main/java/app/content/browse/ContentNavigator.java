package app.content.browse;

import app.ui.base.util.DebugLog;
import base.util.collection.LookupMap;
import sync.model.SyncItem;
import sync.model.SyncVo;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 A class that manages the browsing and changing of items in a list of categories
 */
@SuppressWarnings("unchecked")
public abstract class ContentNavigator<T extends SyncItem> {
    /**
     * Notified by addToSelected and removeFromSelected. Null entries are skipped.
     */
    public ArrayList<ItemChangeListener> changeListeners;
    /*
    A map that holds objects by category
     */
    protected LookupMap<Object, CategoryBucket> categories;
    /*
    The application context
     */
    protected Context context;
    /**
     * Receives onSelected from setCurrentItem. Null entries are skipped.
     */
    private LinkedList<ContentListener> listeners;
    /*
    The resources accompanying the context
     */
    private Resources resources;
    /*
    The records persisted between app sessions
     */
    private LocalStore store;
    /*
    The currently selected category
     */
    private Object currentCategory;
    /*
    The currently selected category collection
     */
    private CategoryBucket currentBucket = null;
    /*
    The currently selected item
     */
    private T selectedItem;
    /*
    When true, moving past an item list end continues in the neighbouring categories
     */
    private boolean cycleCategories = false;
    /*
    When true, allows cycling to beginning/end of items in a category
     */
    private boolean cycleContent = false;

    /**
     * The abstract methods run from here, inside the superclass constructor, before subclass
     * fields are initialized.
     */
    public ContentNavigator(Context context) {
        initialize(context);
    }

    private void initialize(Context newContext) {
        // Initialize the application context properly, to avoid errors
        context = newContext.getApplicationContext();

        // Save the resources
        resources = context.getResources();

        // Instantiate the category map and the listener lists
        categories = new LookupMap<>();
        listeners = new LinkedList<>();
        changeListeners = new ArrayList<>();

        // Subclass categories come first, so if a subclass creates -2 itself, that bucket is kept.
        // getOrCreateCategory does not replace it.
        createCategories();

        // If the subclass says there needs to be category, create a category for selected items (-2)
        if (usesSelectedCategory()) {
            // The selection bucket is not indexed by id. getItemById on it always returns null,
            // and added or restored items go only into its list.
            getOrCreateCategory(-2, false);
        }

        // The store restores its data at once, which calls getStoreId() and createFromData(). Both
        // must already work at this point.
        store = new LocalStore(this);
        onInitialized();
        // Runs after the store exists, so setup can read persisted preferences through getStore().
        setupCategories();
    }

    /**
     * Lets subclasses know when the ContentNavigator finishes initialization.
     */
    public void onInitialized() {

    }

    /**
     * Returns a new instance of a vo based on the provided info.
     *
     * @param type    The type of the vo (define as a string constant on the vo).
     * @param payload The serialized payload for the vo.
     * @return A new vo.
     */
    public abstract SyncVo createFromData(String type, String payload);

    /**
     * The ContentNavigator subclass should override this method to create it's categories.
     */
    protected abstract void createCategories();

    /**
     * The ContentNavigator subclass should override this method to setup default categories as necessary.
     */
    protected abstract void setupCategories();

    public boolean shouldPersist() {
        return true;
    }

    /**
     * Returns true if the subclass implements a "Selected items" category.
     *
     * @return True when a category for selected items should be created.
     */
    public abstract boolean usesSelectedCategory();

    public Context getContext() {
        return context;
    }

    /**
     * Returns true if the category is one of the special categories (-2 or -3), false otherwise.
     *
     * @param Category The category to check.
     * @return True if the category is of a special type, false otherwise.
     */
    public boolean isSpecialCategory(Object Category) {
        // equals(-2) compares against a boxed Integer, so only Integer keys match. A Long -2 or
        // the string "-2" is not special.
        return Category != null &&
                (Category.equals(-2) || Category.equals(-3));
    }

    /**
     * Returns a unique identifier for this ContentNavigator instance. This will serve as the key for
     * saved preference information.
     *
     * @return The id used to persist preferences for the current implementation.
     */
    public abstract String getStoreId();

    /**
     * Returns the current selected object.
     *
     * @return The currently set object.
     */
    public T getCurrentItem() {
        return currentBucket != null && currentBucket.getCurrentItem() != null ? currentBucket.getCurrentItem() : null;
    }

    /**
     * Checks if the current category represents the specified category.
     *
     * @param Category The category to be tested for parity.
     * @return True if currentCategory matches the current category, false otherwise.
     */
    public boolean isCurrentCategory(Object Category) {
        return currentBucket != null && currentBucket == getCategory(Category);
    }

    /**
     * Changes the current category.
     *
     * @param Category The new category to be assigned.
     */
    public CategoryBucket setCurrentCategory(Object Category) {
        // An unknown category leaves currentBucket null, and item moves fail until a known
        // category is set.
        currentCategory = Category;
        currentBucket = getCategory(Category);

        return currentBucket;
    }

    public T getSelectedItem() {
        return selectedItem;
    }

    /**
     * Fetches the current index
     *
     * @return The current index, -1 otherwise.
     */
    public int getCurrentIndex() {
        if (currentBucket != null) {
            return currentBucket.getCurrentIndex();
        } else {
            return -1;
        }
    }

    public LocalStore getStore() {
        return store;
    }

    public Resources getResources() {
        return resources;
    }

    /**
     * The options are written before notifying, so onOptionsChanged sees them stored.
     */
    protected void refreshOptions() {
        saveSelectedOptions();
        onOptionsChanged();
    }

    /**
     * Restores all current selections.
     */
    @SuppressWarnings("unchecked")
    public void restoreOptions() {
        // Pull the previously saved options from local storage
        String json = getStore().getPref("new_options");
        // With no saved options yet, the current state is written first and then onOptionsChanged
        // runs.
        if (json == null) {
            refreshOptions();
        } else {
            try {
                // The saved option being read.
                JSONObject tAsJson;

                // Each record holds "category" and "id". It has "visible" only when the item was
                // enabled, and a "-2" priority only when the item was in the selection list.
                JSONArray jsonArray = new JSONArray(json);
                if (jsonArray.length() > 0) {
                    int i = 0;

                    // A list to hold the prioritized items
                    ArrayList<PrioritizedOption> jsonItems = new ArrayList<>();

                    while (i < jsonArray.length()) {
                        tAsJson = (JSONObject) jsonArray.get(i);

                        // Look up the saved item by its category and id
                        T temp = getItemInCategory(tAsJson.getInt("category"), tAsJson.getString("id"));

                        // Restore the visibility and the selection priority of the item
                        if (temp != null) {
                            // A missing "visible" leaves the item's enabled state as it is.
                            if (tAsJson.has("visible")) {
                                temp.setEnabled(tAsJson.getBoolean("visible"));
                            }

                            if (tAsJson.has("-2")) {
                                PrioritizedOption tempOption = new PrioritizedOption(temp);
                                tempOption.setPriority(tAsJson.getInt("-2"));
                                jsonItems.add(tempOption);
                            }
                        }

                        i++;
                    }

                    // If there are previously selected items, add them to the selection category
                    CategoryBucket selection = getCategory(-2);
                    if (jsonItems.size() > 0 && selection != null) {
                        // Sorted by descending priority, so the highest-priority item is appended
                        // first and the saved selection order comes back.
                        Collections.sort(jsonItems);

                        // Items are appended to the existing list without notifyAdded and without
                        // clearing the list first.
                        for (int position = 0; position < jsonItems.size(); position++) {
                            T item = jsonItems.get(position).getItem();
                            item.setSync(true);
                            selection.getItems().add(item);
                        }
                    }

                    // Only reached for a non-empty array. An empty array, or a JSONException,
                    // skips onOptionsChanged.
                    onOptionsChanged();
                }
            } catch (JSONException e) {
                DebugLog.log("Sam", "Exception : " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves to the category after the current one, wrapping around to the first one.
     *
     * @return MoveCategory if the category was changed, Failed otherwise.
     */
    @NonNull
    public MoveResult moveToNextCategory() {
        // The order follows categories.keySet(), and the last key wraps to the first.
        Object[] keys = categories.keySet().toArray();

        // If there are any keys, iterate through them to get the new category
        if (keys != null && keys.length > 0) {
            int i = 0;
            // If currentCategory is not among the keys, result stays null and the move fails.
            Object result = null;

            // Cycle through keys until the current one can be determined
            while (i < keys.length) {
                // If the current key is represented by the currentCategory, then it's object will be used
                if (keys[i].equals(currentCategory)) {
                    // Prep the next item and make sure it exists as a key object
                    i += 1;
                    if (i < keys.length) {
                        // Set the resulting key
                        result = keys[i];
                    } else {
                        // Set the result to the beginning
                        result = keys[0];
                    }
                    break;
                }

                i += 1;
            }

            // If there's a valid key, use that to pull the CategoryBucket
            if (result != null) {
                // The selection category is selected first
                boolean isSelection = result.equals(-2);
                if (isSelection) {
                    setCurrentCategory(-2);
                }

                // Using the result as a key, set the current category
                setCurrentCategory(result);

                return MoveResult.MoveCategory;
            }
        }

        // Otherwise, the move failed
        return MoveResult.Failed;
    }

    /**
     * Moves to the next item in the current category, or on to other categories when cycling is enabled.
     *
     * @return The kind of move made, Failed otherwise.
     */
    @NonNull
    public MoveResult moveToNextItem() {
        if (currentBucket != null && currentBucket.getItems() != null) {
            // Calculate the index for the next object and then pull the item before continuing
            int newIndex = currentBucket.getCurrentIndex() + 1;
            T temp = getItem(newIndex);

            // If the item is found at the given index, make sure the notification has been sent
            if (temp != null) {
                // Notify listeners and return it
                setCurrentItem(newIndex, temp);

                // Return the result
                return MoveResult.MoveContent;
            } else if (cycleCategories) {
                // Otherwise, make sure the category is moved
                // If the category has changed, pull the appropriate item and notify listeners
                ArrayList<T> items = currentBucket.getItems();
                // cycleCategories is checked before cycleContent, so with both on, the move
                // crosses categories.
                moveToNextCategory();

                // If the two categories are the same
                if (items == currentBucket.getItems()) {
                    // Set the current item
                    T newItem = getItem(0);
                    // With a single category, the move wraps onto itself and its first item is
                    // selected.
                    if (newItem != null) {
                        setCurrentItem(0, newItem);

                        // Notify listeners
                        return MoveResult.MoveCategory;
                    }
                } else {
                    // Cycle through when categories change until one is reached that contains objects
                    while (items != currentBucket.getItems()) {
                        if (currentBucket.getItems() != null && currentBucket.getItems().size() > 0) {
                            // If an T can be retrieved, set the required properties and notify listeners
                            T newItem = getItem(0);
                            if (newItem != null) {
                                // Notify listeners of the change
                                setCurrentItem(0, newItem);

                                // Break out and return the item
                                return MoveResult.MoveCategory;
                            }
                        }

                        // The category has no items, move on to the next one
                        moveToNextCategory();
                    }

                    // If the previous while loop cycled through all possible categories, select its first item
                    if (items == currentBucket.getItems()) {
                        // Every other category was empty, so the selection wraps to the first item
                        // of the starting category.
                        T newItem = getItem(0);
                        if (newItem != null) {
                            setCurrentItem(0, newItem);

                            // Notify listeners
                            return MoveResult.MoveContent;
                        }
                    }
                }
            } else if (cycleContent) {
                // Notify listeners and return the first item
                T newItem = getItem(0);
                if (newItem != null) {
                    setCurrentItem(0, newItem);

                    return MoveResult.MoveContent;
                }
            }
        }

        // Otherwise, the move failed
        return MoveResult.Failed;
    }

    /**
     * Moves to the category before the current one, wrapping around to the last one.
     *
     * @return MoveCategory if the category was changed, Failed otherwise.
     */
    @NonNull
    public MoveResult moveToPrevCategory() {
        Object[] keys = categories.keySet().toArray();

        // If there are any keys, iterate through them to get the new category
        if (keys != null && keys.length > 0) {
            int i = keys.length - 1;
            Object result = null;

            // Cycle through keys until the current one can be determined
            while (i >= 0) {
                // If the current key is represented by the currentCategory, then it's object will be used
                if (keys[i].equals(currentCategory)) {
                    // Reduce the index for the previous key and make sure it exists as a key object
                    i -= 1;
                    if (i >= 0) {
                        result = keys[i];
                    } else {
                        result = keys[keys.length - 1];
                    }
                    break;
                }

                i -= 1;
            }

            // If there's a valid key, use that to pull the CategoryBucket
            if (result != null) {
                // The selection category is selected first
                boolean isSelection = result.equals(-2);
                if (isSelection) {
                    setCurrentCategory(-2);
                }

                // Using the result as a key, set the current category
                setCurrentCategory(result);

                return MoveResult.MoveCategory;
            }
        }

        // Otherwise, the move failed
        return MoveResult.Failed;
    }

    /**
     * Moves to the previous item in the current category, or on to other categories when cycling is enabled.
     *
     * @return The kind of move made, Failed otherwise.
     */
    @NonNull
    public MoveResult moveToPrevItem() {
        if (currentBucket != null && currentBucket.getItems() != null) {
            // Retrieve the previous object based on the current index
            int newIndex = currentBucket.getCurrentIndex() - 1;
            T temp = getItem(newIndex);

            // If the item was found at the given index, make sure the notification has been sent
            if (temp != null) {
                // Notify listeners and return the current item
                setCurrentItem(newIndex, temp);
                return MoveResult.MoveContent;
            } else if (cycleCategories) {
                // If the category has changed, pull the appropriate item and notify listeners
                ArrayList<T> items = currentBucket.getItems();
                moveToPrevCategory();

                // If the two categories are the same
                if (items == currentBucket.getItems()) {
                    // Set the current items
                    newIndex = getCurrentItemCount() - 1;
                    if (newIndex >= 0) {
                        T newItem = getItem(newIndex);
                        setCurrentItem(newIndex, newItem);

                        // Notify listeners
                        return MoveResult.MoveCategory;
                    }
                } else {
                    // Cycle through when categories change until one is reached that contains objects
                    while (items != currentBucket.getItems()) {
                        if (currentBucket.getItems() != null && currentBucket.getItems().size() > 0) {
                            // The category has items, so select its last one
                            newIndex = getCurrentItemCount() - 1;

                            if (newIndex >= 0) {
                                // Notify listeners of the change
                                setCurrentItem(newIndex, getItem(newIndex));

                                // Break out and return the current object
                                return MoveResult.MoveCategory;
                            }
                        }

                        // The category has no items, move on to the previous one
                        moveToPrevCategory();
                    }

                    // If the previous while loop cycled through all possible categories, select its last item
                    if (items == currentBucket.getItems()) {
                        // Set the current items
                        newIndex = getCurrentItemCount() - 1;
                        if (newIndex >= 0) {
                            T newItem = getItem(newIndex);
                            setCurrentItem(newIndex, newItem);

                            // Notify listeners
                            return MoveResult.MoveContent;
                        }
                    }
                }
            } else if (cycleContent) {
                // Set the current items
                newIndex = getCurrentItemCount() - 1;
                if (newIndex >= 0) {
                    T newItem = getItem(newIndex);
                    setCurrentItem(newIndex, newItem);

                    // Notify listeners
                    return MoveResult.MoveContent;
                }
            }
        }

        // Otherwise, the move failed
        return MoveResult.Failed;
    }

    /**
     * Saves the current state of the object.
     */
    public void persistOptions() {
        // Update the currently selected categories.
        saveSelectedOptions();

        // Commit the data.
        if (shouldPersist() && getStore() != null) {
            // Only this commit is gated by shouldPersist(). The options above are always written
            // through putPref.
            getStore().save();
        }
    }

    @SuppressWarnings("Convert2streamapi")
    public void saveSelectedOptions() {
        // Map of item ids to their prioritized options
        LinkedHashMap<String, PrioritizedOption> options = new LinkedHashMap<>();

        // Iterate through each category to collect the enabled or synced items
        for (Map.Entry<Object, CategoryBucket> categoriesEntry : categories.entrySet()) {
            // The selection bucket is skipped here; its order is carried by the "-2" priorities
            // instead.
            if (!categoriesEntry.getKey().equals(-2)) {
                try {
                    // Iterate through each map while ignoring the Selection category.
                    LookupMap<String, T> currentItemMap =
                            categoriesEntry.getValue().getItemsById();

                    // Unindexed buckets have no map and contribute no options.
                    if (currentItemMap != null) {
                        // Obtain the list options
                        Set<Map.Entry<String, T>> set = currentItemMap.entrySet();
                        Iterator<Map.Entry<String, T>> i = set.iterator();

                        // Only get options that have been set as "visible" or "selected"
                        Map.Entry<String, T> me;
                        while (i.hasNext()) {
                            me = i.next();
                            T item = me.getValue();

                            // Options are keyed by id. An id seen again in a later category
                            // replaces the option but keeps its first position in the map.
                            if (item != null && (item.isEnabled() || item.isSync())) {
                                options.put(item.getId(), new PrioritizedOption(item));
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure in one category is logged, and the other categories still
                    // contribute.
                    DebugLog.log("Sam", "Exception e : " + e.toString());
                    e.printStackTrace();
                }
            }
        }

        // Priorities are set before the JSON is read below, since putOption writes into the same
        // object that getJson returns.
        if (options.size() > 0) {
            // Update the preferred priorities
            updatePriorities(options, -2);

            // Initialize a JSON array to store the options
            JSONArray array = new JSONArray();
            Set<Map.Entry<String, PrioritizedOption>> set = options.entrySet();

            // Obtain the list options
            Iterator<Map.Entry<String, PrioritizedOption>> i = set.iterator();

            // Iterate through the set and add the options to the array
            while (i.hasNext()) {
                array.put(i.next().getValue().getJson());
            }

            // Save the previously selected options to local storage
            if (array.length() > 0) {
                getStore().putPref("new_options", array.toString());
            }
        } else {
            // With nothing to save, "[]" is stored, and restoreOptions then has nothing to
            // restore.
            getStore().putPref("new_options", "[]");
        }
    }

    /**
     * Returns the bucket holding the items of the specified category.
     *
     * @param Category The category requested.
     * @return The bucket of the category, null if there is none.
     */
    public final CategoryBucket getCategory(Object Category) {
        // Returns null for a null key or an unknown category.
        return categories != null && Category != null ? categories.get(Category) : null;
    }

    /**
     * Selects the provided item at its position in the current category.
     *
     * @param T The item to select.
     * @return True when the item was set as the current item, false otherwise.
     */
    public final boolean containsItem(T T) {
        // This selects the item. An item missing from the current list is still selected, with
        // index -1.
        return setCurrentItem(indexOfCurrent(T), T);
    }

    /**
     * Returns the current category.
     *
     * @return The key of the current category.
     */
    public Object getCurrentCategory() {
        return currentCategory;
    }

    /**
     * Return the items list for the current category
     */
    public final ArrayList<T> getCurrentItems() {
        return currentBucket != null ? currentBucket.getItems() : null;
    }

    protected boolean hasCategory(Object category) {
        return categories != null && categories.containsKey(category);
    }

    /**
     * Returns the index of the provided T.
     *
     * @param T The item to compare.
     * @return The index for the provided item in the current list, -1 otherwise.
     */
    protected final int indexOfCurrent(T T) {
        if (currentBucket != null && currentBucket.getItems() != null) {
            return currentBucket.getItems().indexOf(T);
        } else {
            return -1;
        }
    }

    /**
     * Returns the index of the provided T in the specified CategoryBucket.
     *
     * @param lib The CategoryBucket to search through.
     * @param T   The item to compare.
     * @return The index for the provided item in the CategoryBucket, -1 otherwise.
     */
    protected final int indexIn(CategoryBucket lib, T T) {
        if (lib != null && lib.getItems() != null) {
            return lib.getItems().indexOf(T);
        } else {
            return -1;
        }
    }

    /**
     * Returns the number of items in the current category.
     *
     * @return The item count for the current category's list, -1 otherwise.
     */
    public int getCurrentItemCount() {
        // -1 means there is no current list, while 0 means an empty one.
        return (currentBucket != null &&
                currentBucket.getItems() != null) ? currentBucket.getItems().size() : -1;
    }

    /**
     * Adds an item to the selection category.
     *
     * @param T The item to add.
     */
    public void addToSelected(T T) {
        CategoryBucket selected = getCategory(-2);
        if (selected != null && T != null) {

            // Listeners get the position of the added item.
            selected.addItem(T);
            // Duplicates are allowed, so adding the same item twice lists it twice.
            T.setSync(true);

            ArrayList<T> items = selected.getItems();
            // The item was appended, so its position is the last index.
            notifyAdded(T, items != null ? items.size() - 1 : -1);
        }
    }

    /**
     * Removes an item from the selection category.
     *
     * @param T The item to remove.
     */
    public void removeFromSelected(T T) {
        CategoryBucket selected = getCategory(-2);
        if (selected != null && T != null) {
            // Holds the removing position for the listeners.
            ArrayList<T> items = selected.getItems();
            // The position is taken before removal because it cannot be found afterwards. It is -1
            // when the item is absent, and listeners are still notified.
            int position = items != null ? items.indexOf(T) : -1;

            // Only the first equal entry is removed.
            selected.removeItem(T);
            T.setSync(false);

            notifyRemoved(T, position);
        }
    }

    protected void notifyRemoved(T T, int position) {
        if (changeListeners != null && changeListeners.size() > 0) {
            for (ItemChangeListener listener : changeListeners) {
                if (listener != null) {
                    listener.onItemRemoved(T, position);
                }
            }
        }
    }

    protected void notifyAdded(T T, int position) {
        if (changeListeners != null && changeListeners.size() > 0) {
            for (ItemChangeListener listener : changeListeners) {
                if (listener != null) {
                    listener.onItemAdded(T, position);
                }
            }
        }
    }

    /**
     * Returns the bucket of a category, creating it first if it doesn't exist.
     *
     * @param Category The category key.
     * @param Indexed  Whether a new bucket also indexes its items by id.
     * @return The bucket of the provided category.
     */
    public CategoryBucket getOrCreateCategory(Object Category, boolean Indexed) {
        // An existing bucket is returned unchanged, and Indexed is then ignored.
        if (!hasCategory(Category)) {
            categories.put(Category, new CategoryBucket(Indexed));
        }

        return categories.get(Category);
    }

    /**
     * Adds the specified item to the specified CategoryBucket.
     *
     * @param Category The name of the category to add.
     * @param T        The T to be added.
     */
    public void addItem(Object Category, T T) {
        // In an existing unindexed bucket such as -2, the item goes only into the list and cannot
        // be found by id.
        CategoryBucket lib = getOrCreateCategory(Category, true);
        lib.addItem(T);
    }

    /**
     * Returns the list of items in the specified category.
     *
     * @param Category The category to fetch from.
     * @return The list of items in the specified category.
     */
    public final ArrayList<T> getItems(Object Category) {
        CategoryBucket lib = getCategory(Category);
        return lib != null ? lib.getItems() : null;
    }

    /**
     * Returns the item in the current category.
     *
     * @param index The position of the item to retrieve in the current category.
     * @return T Returns the item at the specified position in the current items collection.
     */
    public T getItem(int index) {
        // Returns null for any index outside the current list, including negative ones.
        return currentBucket != null && currentBucket.getItems() != null && currentBucket.getItems().size() > 0 && index >= 0 && index < currentBucket.getItems().size() ? currentBucket.getItems().get(index) : null;
    }

    /**
     * Returns the item in the specified category.
     *
     * @param Category The category to retrieve the item from.
     * @param id       The id of the item to retrieve.
     * @return The item with the id provided from the specified category, otherwise null.
     */
    public T getItemInCategory(Object Category, String id) {
        CategoryBucket lib = getCategory(Category);
        if (lib != null) {
            // Always null for unindexed buckets.
            return lib.getItemById(id);
        }

        return null;
    }

    /**
     * Returns the item with the given id in the current category.
     *
     * @param id The id of the item to find in the current category.
     */
    public T findInCurrent(String id) {
        if (currentBucket != null) {
            return currentBucket.getItemById(id);
        }

        return null;
    }

    /**
     * Search for the given item across all categories.
     *
     * @param id             The id of the item to locate across the stored categories
     * @param includeSpecial Whether the special categories should be included in the search.
     * @return The item with the given ID, if found. Null otherwise.
     */
    public T findItem(String id, boolean includeSpecial) {
        T result = null;

        // Returns the first match in the iteration order of categories.
        for (Map.Entry<Object, CategoryBucket> entry : categories.entrySet()) {
            if (isSpecialCategory(entry.getKey()) && !includeSpecial) {
                continue;
            }

            CategoryBucket categoryBucket = entry.getValue();
            if (categoryBucket == null) {
                continue;
            }

            result = categoryBucket.getItemById(id);
            if (result != null) {
                break;
            }
        }

        return result;
    }

    /**
     * Sets the current item and notifies the content listeners.
     *
     * @param index      The index to set the current item to.
     * @param newCurrent The new current item.
     * @return True when the item is non-null and there is a current category, false otherwise.
     */

    public boolean setCurrentItem(int index, T newCurrent) {
        // Assigned even when the method returns false, so getSelectedItem() can differ from
        // getCurrentItem().
        selectedItem = newCurrent;

        // Listeners are notified before the bucket is updated. During onSelected,
        // getCurrentIndex() still returns the old index.
        if (newCurrent != null && currentBucket != null) {
            // Notify the content listeners
            notifySelected(currentCategory, newCurrent, index);

            // Store the new position in the current category
            currentBucket.setCurrent(index, newCurrent);

            return true;
        }

        return false;
    }

    /**
     * Fetches the previous index
     *
     * @return The previous index, -1 otherwise.
     */
    public int getPreviousIndex() {
        if (currentBucket != null) {
            return currentBucket.getPreviousIndex();
        } else {
            return -1;
        }
    }

    /**
     * Stores a priority under the category key for each option whose item is in the given
     * category, counting down from the number of options in list order.
     *
     * @param subset   The HashMap containing key/value prioritization.
     * @param category The category whose items get priorities.
     */
    protected void updatePriorities(LinkedHashMap<String, PrioritizedOption> subset, Object category) {
        // Counts down from the option count, following the category's list order. For example,
        // with 5 options and a selection list [a, b], a gets 5 and b gets 4. Items without an
        // option take no number.
        int priority = subset.size();

        ArrayList<T> items = getItems(category);
        if (items != null) {
            // Prioritize the selected items before writing them to local storage
            for (int i = 0; i < items.size(); i++) {
                // Look up the option of each item in the category
                PrioritizedOption option = subset.get(items.get(i).getId());
                if (option != null) {
                    // Stored under the key "" + category. For -2 this is the string "-2", which
                    // restoreOptions reads.
                    option.putOption("" + category, priority);
                    priority -= 1;
                }
            }
        }
    }

    /**
     * Category cycling takes precedence when both flags are on.
     */
    protected final void setCycling(boolean aCategories, boolean aContent) {
        cycleCategories = aCategories;
        cycleContent = aContent;
    }

    protected void notifySelected(Object category, T newCurrent, int index) {
        if (listeners != null && listeners.size() > 0) {
            for (ContentListener curListener : listeners) {
                if (curListener != null) {
                    curListener.onSelected(category, newCurrent, index);
                }
            }
        }
    }

    public void addListener(ContentListener listener) {
        if (listeners != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(ContentListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Called after a non-empty restore and from refreshOptions.
     */
    public abstract void onOptionsChanged();

    public interface ItemChangeListener<T> {
        void onItemAdded(T item, int position);

        void onItemRemoved(T item, int position);
    }

    public interface ContentListener<T> {
        void onSelected(Object category, T curTrack, int index);
    }

    public enum MoveResult {
        Failed,
        MoveContent,
        MoveCategory
    }

    /**
     * An item with a priority and the JSON form in which it is persisted
     */
    protected class PrioritizedOption implements Comparable<PrioritizedOption> {
        private T item;
        private JSONObject json;
        /**
         * Stays 0 unless setPriority is called; it is only used for sorting.
         */
        private int priority;

        public PrioritizedOption(T item) {
            this.item = item;
            this.json = new JSONObject();

            if (item != null) {
                try {
                    json.put("category", item.getCategory());
                    json.put("id", item.getId());

                    // Save the item.
                    if (item.isEnabled()) {
                        // Written only when true, so a disabled item's record has no "visible" key
                        // at all.
                        json.put("visible", this.item.isEnabled());
                    }
                } catch (JSONException e) {
                    DebugLog.log("Sam", "Exception : " + e.toString());
                    e.printStackTrace();
                }
            }
        }

        public T getItem() {
            return item;
        }

        public JSONObject getJson() {
            return json;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int aPriority) {
            priority = aPriority;
        }

        public void putOption(String name, int value) {
            try {
                json.put(name, value);
            } catch (JSONException e) {
                DebugLog.log("Sam", "Exception : " + e.toString());
                e.printStackTrace();
            }
        }

        /**
         * Higher priority sorts first. Equal priorities keep their order, since Collections.sort
         * is stable.
         */
        @Override
        public int compareTo(@NonNull PrioritizedOption o) {
            //Descending order
            return getPriority() < o.getPriority() ? 1
                    : getPriority() > o.getPriority() ? -1
                    : 0;
        }
    }

    /**
     * Holds one category's items in a list and, when indexed, also by id. The current and previous
     * indexes track the selection.
     */
    public class CategoryBucket {
        private ArrayList<T> items;
        private LookupMap<String, T> itemsById;
        private int currentIndex;
        private int previousIndex;
        private T currentItem;

        public CategoryBucket(boolean asIndexedMap) {
            // setCurrent copies currentIndex, still 0 by default, into previousIndex, so
            // initialize resets previousIndex to -1 afterwards.
            setCurrent(-1, null);
            initialize(asIndexedMap);
        }

        private void initialize(boolean asIndexedMap) {
            previousIndex = -1;
            items = new ArrayList<>();

            if (asIndexedMap) {
                itemsById = new LookupMap<>();
            }
        }

        public T getCurrentItem() {
            return currentItem;
        }

        /**
         * Fetches the current index
         *
         * @return The current index, -1 otherwise.
         */
        public int getCurrentIndex() {
            return currentIndex;
        }

        public ArrayList<T> getItems() {
            return items;
        }

        /**
         * @return the itemsById
         */
        public LookupMap<String, T> getItemsById() {
            return itemsById;
        }

        /**
         * Removes the item from this category.
         *
         * @param item The item to remove from the internal list.
         */
        public void removeItem(T item) {
            if (item != null) {
                if (items != null) {
                    // Removes the first equal entry from the list, and the id mapping as well.
                    items.remove(item);
                }

                if (itemsById != null) {
                    itemsById.remove(item.getId());
                }
            }
        }

        public void setCurrent(int index, T track) {
            // The old index becomes the previous one on every call, even when the index is
            // unchanged.
            previousIndex = currentIndex;
            currentIndex = index;
            currentItem = track;
        }

        public int getPreviousIndex() {
            return previousIndex;
        }

        public T getItemById(String id) {
            return itemsById != null ? itemsById.get(id) : null;
        }

        /**
         * The first item whose id or name is the given one, or null.
         */
        public T findByName(String name) {
            for (T item : items) {
                if (item.getId().equals(name) || name.equals(item.getName())) {
                    return item;
                }
            }
            return null;
        }

        public void addItem(T item) {
            if (item != null) {
                if (items != null) {
                    items.add(item);
                }

                if (itemsById != null) {
                    // A second item with the same id replaces the first in the map, while the list
                    // keeps both.
                    itemsById.put(item.getId(), item);
                }
            }
        }
    }
}
