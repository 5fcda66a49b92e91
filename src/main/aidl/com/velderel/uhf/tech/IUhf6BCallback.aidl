package com.velderel.uhf.tech;

interface IUhf6BCallback {
	void doInventory(in List<String> uids);
}
