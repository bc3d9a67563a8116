package com.squareup.a;

/**
 * Stand-in for an outside event bus class (under a name no registry serves): the application only
 * reads its shared instance.
 */
public class a {

	public static final a a = new a();

}
