/*
 * A Component subtype adding no fields or methods of its own.
 */
package com.calreren.sdk.scene;

public class Box extends Component
{
}
