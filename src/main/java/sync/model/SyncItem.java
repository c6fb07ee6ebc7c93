/*
 * Base for sync items that carry an id, name, category and sync, enabled and flagged states,
 * ordered by priority. Only sync, enabled and category have setters here.
 */
package sync.model;

public  abstract  class SyncItem extends SyncVo implements Comparable<SyncItem> {

    private String id;
	private String name;
    private int category;
	private boolean sync = false;
	private boolean enabled =true;
	private boolean flagged = false;
	private int priority = 0;

	public SyncItem() {
		super();
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}


	public  int getCategory() {
		return category;
	}
	public String getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public  boolean isSync(){
		return  sync;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public int getPriority() {
		return priority;
	}

	public  boolean isEnabled(){
		return  enabled;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public  void  setEnabled(boolean  enabled){
		this.enabled= enabled;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	@Override
	public int compareTo(SyncItem compareVo) {
		if (getPriority() > compareVo.getPriority()) {
			return 1;
		} else if (getPriority() < compareVo.getPriority()) {
			return -1;
		}
		return 0;
	}
}
