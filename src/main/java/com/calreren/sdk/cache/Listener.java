package com.calreren.sdk.cache;

// Marker type for observers registered on a RefreshableValue.
public interface Listener
{

}
