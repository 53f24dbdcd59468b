// Stand-in for the Facebook SDK: the answer of a Graph request, which can't reach Facebook here.
package com.facebook;

public class GraphResponse {
}
