/*
 * Declares storage operations for line records: two take a list of frames, one takes a single
 * text.
 */
package dao;

import java.util.ArrayList;

public interface IDao {
	boolean insertLineV1(ArrayList<String> texts);

	boolean insertLineYuquan(String text);

	boolean insertLineV2(ArrayList<String> text);
}
