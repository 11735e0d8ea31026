// Stand-in for a minified ads SDK class (a_2) that the app only extends; it has no members.
package com.google.android.gms.ads;

public class a_2 {
}
