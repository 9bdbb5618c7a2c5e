package cn.com.selmetix.filesync.server.intf.model;

/**
 * gfs instance info
 */
public class GfsInstance {
	public int gfsInstanceID;

	public String gfsAppID;

	public String gfsDirAliasName;

	/**
	 * @return the gfsInstanceID
	 */
	public int getGfsInstanceID() {
		return gfsInstanceID;
	}

	/**
	 * @param gfsInstanceID
	 *            the gfsInstanceID to set
	 */
	public void setGfsInstanceID(int gfsInstanceID) {
		this.gfsInstanceID = gfsInstanceID;
	}

	/**
	 * @return the gfsAppID
	 */
	public String getGfsAppID() {
		return gfsAppID;
	}

	/**
	 * @param gfsAppID
	 *            the gfsAppID to set
	 */
	public void setGfsAppID(String gfsAppID) {
		this.gfsAppID = gfsAppID;
	}

	/**
	 * @return the gfsDirAliasName
	 */
	public String getGfsDirAliasName() {
		return gfsDirAliasName;
	}

	/**
	 * @param gfsDirAliasName
	 *            the gfsDirAliasName to set
	 */
	public void setGfsDirAliasName(String gfsDirAliasName) {
		this.gfsDirAliasName = gfsDirAliasName;
	}

}
