/*
 * Runs the back end end to end. Helpers build the two frames of a terminal record and either send
 * them to a receiveThread over a local socket or pass them straight to Biz or Dao. The query
 * helper then reads back the first stored row as text. All tests share fixed phone and line
 * values, and clean runs after each test to delete those rows and drop line tables it left empty.
 */
package gprs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import biz.Biz;
import dao.Dao;
import util.DBUtils;

/**
 * The jobs of the back end against the database of config.properties; the schema must be loaded.
 */
public class BackEndTest {
	static final String PHONE="1234567890123";
	static final String LINE="JUNITLINE001";
	/**
	 * As detectFlagsFaults shows, this line accepts a lower battery value than LINE: 200 passes
	 * here, while 225 fails on LINE.
	 */
	static final String SPECIAL="CDLJGNCZZZZ0";
	/**
	 * FLAG comes last, so each expected row string ends with the flag.
	 */
	static final String ROW="SELECT track,phone,sensor1,sensor2,sensor3,sensor4,radio_station,battery,FLAG FROM ";

	@After
	public void clean() throws SQLException {
		query("DELETE FROM endline_breakdown WHERE phone=?", PHONE);
		query("DELETE FROM endline_HEBJHEBDYQZ0 WHERE value1=?", "junit");
		for (String line : new String[]{LINE, SPECIAL}) {
			String table="`endline_"+line+"`";
			// query returns null when no table matches, so only tables that a test created are
			// touched.
			if(query("SHOW TABLES LIKE ?", "endline_"+line)!=null){
				query("DELETE FROM "+table+" WHERE phone=?", PHONE);
				// The table is dropped only when no other rows remain in it.
				if(query("SELECT 1 FROM "+table)==null)
					query("DROP TABLE "+table);
			}
		}
	}

	@Test
	public void recordIsStoredInItsNewLineTable() throws Exception {
		// The table must not exist beforehand, so the insert has to create it.
		assertNull(query("SHOW TABLES LIKE ?", "endline_"+LINE));
		assertEquals("JINTOUXIANOK", send(first(LINE), second("s1,1,s2,2,s3,3,s4,4,rs,5,bt,300")+"#"));
		// Track 0001 comes from the first frame; the sensors, radio and battery values come from
		// the pairs; the flag is 1 because no value is faulty.
		assertEquals("0001,"+PHONE+",1,2,3,4,5,300,1", query(ROW+"endline_"+LINE+" WHERE phone=?", PHONE));
	}

	@Test
	public void faultyRecordIsCopiedToBreakdown() throws Exception {
		// This seeds an older row, so ORDER BY time DESC below picks the record sent over the
		// socket.
		assertTrue(new Dao().insertLineV1(record(LINE, "s3,1")));
		assertEquals("JINTOUXIANOK", send(first(LINE), second("s1,1,s2,1,s3,0,s4,1,rs,1,bt,300")+"#"));
		assertEquals("0001,"+PHONE+",1,1,0,1,1,300,0", query(ROW+"endline_"+LINE+" WHERE phone=? ORDER BY time DESC", PHONE));
		// With s3 at 0 the flag is 0, and the row is copied to breakdown with the line name
		// prefixed to the track.
		assertEquals(LINE+"0001,"+PHONE+",1,1,0,1,1,300,0", query(ROW+"endline_breakdown WHERE phone=?", PHONE));
	}

	@Test
	public void frameOf41CharactersIsStoredInYuquanTable() throws Exception {
		// This single frame is 41 characters long and has no trailing #.
		assertEquals("JINTOUXIANOK", send("AA01,AA01,a,junit,b,2,c,3,d,4,e,5,f,6,g,7"));
		assertEquals("junit,2,3,4,5,6,7", query("SELECT value1,value2,value3,value4,value5,value6,value7 FROM endline_HEBJHEBDYQZ0 WHERE value1=?", "junit"));
	}

	@Test
	public void detectFlagsFaults() throws Exception {
		// Worked cases: LINE gives 0 for rs 0 and for bt 225; SPECIAL gives 1 for bt 200 and 0 for
		// bt 153.
		assertEquals("0", flag(LINE, "rs,0,bt,300"));
		assertEquals("0", flag(LINE, "rs,1,bt,225"));
		assertEquals("1", flag(SPECIAL, "rs,1,bt,200"));
		assertEquals("0", flag(SPECIAL, "rs,1,bt,153"));
	}

	@Test
	public void onlyTheFirstTwoFramesAreStored() throws Exception {
		assertTrue(new Biz().insert(new ArrayList<>(Arrays.asList(first(LINE), second("s1,1,s2,1,s3,1,s4,1,rs,1"), "$$03,$$03,,bt,300"))));
		// Battery is null because bt appears only in the ignored third frame.
		assertEquals("0001,"+PHONE+",1,1,1,1,1,null,1", query(ROW+"endline_"+LINE+" WHERE phone=?", PHONE));
	}

	@Test
	public void badRecordsAreRefused() throws Exception {
		// A line name containing a space gets no reply, and no table is created for it.
		assertNull(send(first("JUNIT LINE01"), second("s1,1,bt,300")+"#"));
		assertNull(query("SHOW TABLES LIKE ?", "endline_JUNIT LINE01"));
		// A non-numeric battery value makes the insert return false.
		assertFalse(new Dao().insertLineV1(record(LINE, "s1,1,bt,x")));
	}

	private static String first(String line) {
		// Line, serial 0001 and phone are joined with no separators.
		return "$$01,$$02,"+line+"0001"+PHONE;
	}

	private static String second(String pairs) {
		return "$$02,$$02,,"+pairs;
	}

	private static ArrayList<String> record(String line, String pairs) {
		return new ArrayList<>(Arrays.asList(first(line), second(pairs)));
	}

	/** Stores one record through Dao and returns the FLAG it was stored with. */
	private static String flag(String line, String pairs) throws SQLException {
		// Asserting success first keeps the read below from returning an older row's flag.
		assertTrue(new Dao().insertLineV1(record(line, pairs)));
		return query("SELECT FLAG FROM endline_"+line+" WHERE phone=? ORDER BY time DESC LIMIT 1", PHONE);
	}

	/** Sends each frame in its own write, as a terminal does, and returns the reply or null; then the server must close the socket. */
	private static String send(String... frames) throws Exception {
		// Port 0 lets the system pick a free port; the client connects before accept, and the
		// connection waits in the backlog until then.
		try (ServerSocket server=new ServerSocket(0); Socket terminal=new Socket("localhost", server.getLocalPort())) {
			new receiveThread(server.accept()).start();
			// A hung server fails the test after three seconds instead of blocking it.
			terminal.setSoTimeout(3000);
			for (String frame : frames) {
				terminal.getOutputStream().write(frame.getBytes());
				// The pause lets the server read each frame before the next one arrives.
				Thread.sleep(200);
			}
			// A reply longer than 64 bytes would be cut off.
			byte[] buffer=new byte[64];
			int len=terminal.getInputStream().read(buffer);
			if(len<0)
				return null;
			// The next read must hit end of stream, which shows the server closed the socket.
			assertEquals(-1, terminal.getInputStream().read());
			return new String(buffer, 0, len);
		}
	}

	/** Runs sql with args; returns the first row's columns joined by commas, or null. */
	private static String query(String sql, String... args) throws SQLException {
		Connection conn=DBUtils.getConnection();
		PreparedStatement ps=conn.prepareStatement(sql);
		ResultSet rs=null;
		try {
			for (int i = 0; i < args.length; i++) {
				ps.setString(i+1, args[i]);
			}
			// DELETE and DROP produce no result set, so they yield null.
			if(!ps.execute())
				return null;
			rs=ps.getResultSet();
			if(!rs.next())
				return null;
			// A null column becomes the text "null", as onlyTheFirstTwoFramesAreStored expects.
			StringBuilder row=new StringBuilder().append(rs.getString(1));
			for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
				row.append(",").append(rs.getString(i));
			}
			return row.toString();
		} finally {
			DBUtils.closeAll(conn, ps, rs);
		}
	}
}
