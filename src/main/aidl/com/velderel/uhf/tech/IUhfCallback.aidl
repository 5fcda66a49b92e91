package com.velderel.uhf.tech;

interface IUhfCallback {
	void doTIDAndEPC(in List<String> tids);
	void doInventory(in List<String> epcs);
}
