// Stand-in for an obfuscated Square library singleton: the instance AndromoApplication keeps.
package com.squareup.a;

public class a {
    public static final a a = new a();
}
