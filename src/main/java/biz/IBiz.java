/*
 * Declares one operation that stores a list of received text frames and reports success.
 */
package biz;

import java.util.ArrayList;

public interface IBiz {
	boolean insert(ArrayList<String> texts);
}
