/*
 * Contract for syncable objects: a type string and a string payload.
 */
package sync.model;

public abstract  class SyncVo {

	public abstract String getType();
	public abstract String getPayload();
}
