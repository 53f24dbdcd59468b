package com.dallero.data.entity.coin;

/**
 * Coins are identified by address alone: two coins with the same address are equal whatever their
 * user or saved state.
 */
public class Coin {
	
	private String 	mAddress;
	private String 	mUserUuid;
	private Boolean mIsSavedInDb = false;
	
	public Coin() {
		
	}
	
	public Coin(String address, String userUuid) {
		mAddress = address;
		mUserUuid = userUuid;
	}

	/**
	 * @return the mIsSavedInDb
	 */
	public Boolean getIsSavedInDb() {
		return mIsSavedInDb;
	}

	/**
	 * @param isSavedInDb the mIsSavedInDb to set
	 */
	public void setIsSavedInDb(Boolean isSavedInDb) {
		this.mIsSavedInDb = isSavedInDb;
	}

	/**
	 * @return the mUserUuid
	 */
	public String getUserUuid() {
		return mUserUuid;
	}

	/**
	 * @param uuid the mUserUuid to set
	 */
	public void setUserUuid(String uuid) {
		this.mUserUuid = uuid;
	}

	/**
	 * @return the address
	 */
	public String getAddress() {
		return mAddress;
	}

	/**
	 * @param address the address to set
	 */
	public void setAddress(String address) {
		this.mAddress = address;
	}

	@Override
	public boolean equals(Object other) {
		boolean sameSame = false;
		// The class must match exactly, so a subclass instance never equals a plain Coin. This
		// coin's address must not be null here.
		if(other != null && other.getClass() == this.getClass()) {
			Coin coin = (Coin) other;
			if(this.getAddress().equals(coin.getAddress())) {
				sameSame = true;
			}
		}
		return sameSame;
	}

	@Override
	public int hashCode() {
		return mAddress == null ? 0 : mAddress.hashCode();
	}

}
