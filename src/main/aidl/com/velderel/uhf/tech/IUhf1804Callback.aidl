package com.velderel.uhf.tech;

interface IUhf1804Callback {
	void doDataReceive(String weight);
	void doError(int nAlarm);
}
