/*
 * Three environment values, one for each API base address in Constants.
 */
package com.talrerio.apps.android.util;

public enum SendMeAppMode {
	DEV, QA, PROD;
}
