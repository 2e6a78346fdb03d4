// Stand-in for the crash-reporting kit that App hands to b.a.a.a.c: it does nothing.
package com.a.a;

public class a_2 {
}
