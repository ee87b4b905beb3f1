package com.calreren.sdk;

import java.util.Observable;

/**Meant to provide observability to the project. */
public class ObservableText extends Observable {

	private String text;
	
	public String getText( )
	{		
		return text;
	}
	public void setText( String text )
	{
		this.text = text;
		 setChanged();
		 notifyObservers();
		
	}
}
