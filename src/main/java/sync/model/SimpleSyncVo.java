/*
 * Wraps a single string, such as a URI, as a SyncVo payload of type simple_syncable_vo; createFrom
 * builds a separate instance without changing this one.
 */
package sync.model;

public class SimpleSyncVo extends  SyncVo {


	private String payload;

	public SimpleSyncVo(){}
	public static boolean  isSimpleSyncableVo(String type){
		return    "simple_syncable_vo".equals(type);
	}


	/**
	 * another create method.
	 */
	public SyncVo createFrom(String assetUri){
		return  new SimpleSyncVo(assetUri);
	}

	public void setPayload(String payload){
		this.payload = payload;
	}

	public SimpleSyncVo(String uri){
		setPayload(uri);
	}


	@Override
	public String getPayload() {
		return payload;
	}

	@Override
	public String getType() {
		return "simple_syncable_vo";
	}
}
