/*
 * Parses comma-separated device frames into a parameterized insert and writes it over JDBC.
 * insertLineV1 takes the code and phone from the tail of the first frame (analysis1), creates the
 * per-line table if absent by cloning endline_test's columns, then appends key/value pairs from
 * later frames (analysis2), with a fault flag from detect. When a fault is flagged, the newest row
 * of the line table is copied into endline_breakdown and that copy's track is rewritten to the
 * full code. insertLineYuquan writes one frame into a fixed eight-column table, and insertLineV2
 * only prints the frame count.
 */
package dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.StringTokenizer;

import util.DBUtils;
import util.PropertiesUtils;

/**
 * Not thread-safe: params and headLength are instance state shared across analysis1 and
 * analysis2 within one call.
 */
public class Dao implements IDao {
	int headLength;
	/**
	 * Values bound in placeholder order: track, phone, then one per data value; the timestamp is
	 * bound after them.
	 */
	private final ArrayList<String> params=new ArrayList<>();
	
	/**
	 * Wraps a table name in backticks and doubles any backtick inside, because an identifier
	 * cannot be bound as a parameter and must be spliced into the SQL.
	 */
	private static String quoteIdentifier(String name) {
		return new StringBuilder().append("`").append(name.replace("`", "``")).append("`").toString();
	}
	@Override
	public boolean insertLineV1(ArrayList<String> texts) {
		Connection conn =DBUtils.getConnection();
		PreparedStatement ps=null;
		StringBuilder sKey=new StringBuilder();
		StringBuilder sValue=new StringBuilder();
		StringBuilder sql=new StringBuilder();
		ResultSet rs=null;
		try {
			// analysis1 clears params and sets headLength, so it must run before analysis2 and before
			// any table lookup.
			String code=analysis1(sKey, sValue, texts);
			// A space anywhere in the 16-character code rejects the frame before any table is
			// queried or created.
			if(code.contains(" ")){
				return false;
			}
			// The first 12 characters of the code name the table; characters 12-15 are the track.
			String line_table=new StringBuilder().append("endline_").append(code.substring(0, 12)).toString();
			//该线路使用特殊的电压阈值
			boolean special=line_table.equals("endline_CDLJGNCZZZZ0");
			
			//检测有无线路关联表
			String sExist="SHOW TABLES LIKE ?";
			String sCreate=new StringBuilder().append("CREATE TABLE ").append(quoteIdentifier(line_table)).append(" SELECT * FROM endline_test WHERE 1=2").toString();
			ps=conn.prepareStatement(sExist);
			ps.setString(1, line_table);
			rs=ps.executeQuery();
			// An empty result means the table is absent; WHERE 1=2 copies endline_test's columns
			// with no rows.
			if(!rs.next()){
				ps.close();
				ps=conn.prepareStatement(sCreate);
				ps.execute();
			}
			
			ps.close();
			int ok=analysis2(sKey, sValue, texts,special);
			// sKey already holds "insert into `table` (track,phone,...,FLAG" and sValue
			// "?,?,...,flag,?", so this closes both lists; the last placeholder is time.
			ps=conn.prepareStatement(sql.append(sKey).append(",time) VALUES").append("(").append(sValue).append(")").toString());
			for (int k = 0; k < params.size(); k++) {
				ps.setString(k+1, params.get(k));
			}
			// The index is params.size()+1 because FLAG is spliced in as a literal and takes no
			// placeholder.
			ps.setTimestamp(params.size()+1, new Timestamp(System.currentTimeMillis()));
			//int i表示执行结果,ok表示是否有异常
			int i=ps.executeUpdate();
			// With no fault, success depends only on the single inserted row.
			if(ok==1){
				if(i==1){
					return true;
				}
				return false;
			}
			//将故障记录复制到故障表
			ps.close();
			rs.close();
			String copy_sql=new StringBuilder().append("insert into endline_breakdown select  * from ").append(quoteIdentifier(line_table)).append(" order by time desc limit 1").toString();
			ps=conn.prepareStatement(copy_sql);
			// i counts affected rows: one each for the line insert, the copy and the track update,
			// so any total other than 3 triggers the rollback.
			i+=ps.executeUpdate();
			String copy2_sql="update endline_breakdown set track=?  where track=? order by time desc limit 1";
			ps.close();
			ps=conn.prepareStatement(copy2_sql);
			ps.setString(1, code);
			ps.setString(2, code.substring(12,16));
			i+=ps.executeUpdate();
			if(i!=3){
				conn.rollback();
				return false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		finally {
			DBUtils.closeAll(conn, ps, rs);
		}
		return true;
		
	}

	/**
	 * Each later frame skips as many characters as stood before the code in the first frame, plus
	 * one (headLength+1); an odd trailing token is ignored. Returns 0 once any pair fails detection,
	 * and later pairs are not checked.
	 */
	private int analysis2(StringBuilder sKey, StringBuilder sValue, ArrayList<String> texts,boolean special) throws Exception {
		StringTokenizer st = null;
		int flag=1;
		for (int i = 1; i < texts.size(); i++) {
			String s = texts.get(i).substring(headLength+1);
			st=new StringTokenizer(s, ",");
			// Tokens alternate key, value; len counts whole pairs, e.g. 5 tokens give 2 pairs.
			int len=st.countTokens()/2;
			for (int j = 0; j < len; j++) {
				// The raw key is mapped to a column name through endline.properties.
				String key=PropertiesUtils.getValue(st.nextToken(),"endline.properties");
				String value=st.nextToken();
				//进行故障检测,问题设置为0,没有问题设置为1
				if(flag==1)
					flag=detect(key,value,special);
				sKey.append(",").append(key);
				sValue.append(",").append("?");
				params.add(value);
			}
		}
		System.out.println(flag);
		sValue.append(",").append(flag).append(",").append("?");
		sKey.append(",FLAG");
		if(flag==0)
			return 0;
		return 1;
	}

	/**
	 * Returns 0 for a fault: a sensor or radio_station value of exactly "0", or a battery reading
	 * at or below 225 (153 on the special line); other keys pass. A non-numeric battery value
	 * throws, which insertLineV1 catches and reports as false.
	 */
	private int detect(String key, String value,boolean special) {
		switch (key) {
		case "sensor1":
		case "sensor2":
		case "sensor3":
		case "sensor4":
			if(value.equals("0")){
				return 0;
			}
			break;
		case "radio_station":
			if(value.equals("0")){
				return 0;
			}
			break;
		case "battery":
			//电量不高于阈值视为故障
			if(!special&&Integer.parseInt(value)<=225){
				return 0;
			}if(special&&Integer.parseInt(value)<=153){
				return 0;
			}
			break;
		default:
			;
		}
		return 1;
	}

	private String analysis1(StringBuilder sKey, StringBuilder sValue, ArrayList<String> texts) throws SQLException {
		//取首帧末尾29个字符:前16位为编码,其后13位为phone
		String text = texts.get(0);
		params.clear();
		// headLength is the offset of the 29-character tail; a first frame shorter than 29
		// characters makes substring throw.
		headLength = text.length() - 29;
		String s=text.substring(headLength, text.length());
		 
		String code=s.substring(0,16);
		sKey.append("insert into ").append(quoteIdentifier(new StringBuilder().append("endline_").append(code.substring(0, 12)).toString())).append(" (track,phone");
		sValue.append("?").append(",").append("?");
		// Track is characters 12-15 of the tail and phone is characters 16-28.
		params.add(s.substring(12, 16));
		params.add(s.substring(16,29));
		return code;
	}

	@Override
	public boolean insertLineYuquan(String text) {
		Connection conn=DBUtils.getConnection();
		String sql="insert endline_HEBJHEBDYQZ0 values(?,?,?,?,?,?,?,?)";
		PreparedStatement ps=null;
		try {
			ps=conn.prepareStatement(sql);
			StringTokenizer st = new StringTokenizer(text, ",");
			int len=st.countTokens()/2;
			// Pair i binds parameter i after pair 0 is skipped, so pairs 1-7 fill columns 1-7 and
			// column 8 takes the timestamp.
			for (int i = 0; i < len; i++) {
				st.nextToken();
				String value=st.nextToken();
				//跳过第一个值
				if(i==0){
					continue;
				}
				ps.setString(i,value);
			}
			ps.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
			int i=ps.executeUpdate();
			if(i==1){
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		finally {
			DBUtils.closeAll(conn, ps, null);
		}
		return false;
	}

	@Override
	public boolean insertLineV2(ArrayList<String> text) {
		System.out.println("数据长度是："+text.size());
		return true;
		
	}

}
