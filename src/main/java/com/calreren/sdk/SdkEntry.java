package com.calreren.sdk;

import android.app.Application;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.config.AccountConfig;

import java.util.Observer;

/**
 * Public entry point that forwards setup and observer registration to the CalrerenCore singleton.
 */
public class SdkEntry
{

	public SdkEntry()
	{
		super();
	}
	
	public void init(Application ctx, AccountConfig conf)
	{		
		CalrerenCore.getInstance().initialize(ctx, conf);
	}
	
	public void addObserver(Observer obs)
	{
		CalrerenCore.getInstance().addObserver(obs);
	}
}
