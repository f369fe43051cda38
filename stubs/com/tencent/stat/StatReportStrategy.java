/*
 * Stand-in for the MTA analytics SDK (an analytics service, not rebuilt here).
 */
package com.tencent.stat;

public enum StatReportStrategy {
	INSTANT, APP_LAUNCH
}
