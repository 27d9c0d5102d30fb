/*
 * Gives NetworkChecker its context once per process, so isAvailable can be called later from any
 * activity or service.
 */
package com.dratano;

import android.app.Application;

/**
 * Starts with the process, before any activity or service, and hands NetworkChecker its context.
 */
public class Audio70526_Application extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		NetworkChecker.init(this);
	}
}
