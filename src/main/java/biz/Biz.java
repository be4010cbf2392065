/*
 * Routes received frames by count: one frame goes to insertLineYuquan, two or more go to
 * insertLineV1 with only the first two kept, and an empty list yields false.
 */
package biz;

import dao.Dao;
import dao.IDao;

import java.util.ArrayList;

public class Biz implements IBiz {
	IDao dao=new Dao();
	
	@Override
	public boolean insert(ArrayList<String> texts) {
		boolean flag=false;
		if(texts.size()==1){
			flag=dao.insertLineYuquan(texts.get(0));
		}else if(texts.size()==2){
			flag=dao.insertLineV1(texts);
		}else if(texts.size()>2){
			texts=new ArrayList<>(texts.subList(0, 2));
			flag=dao.insertLineV1(texts);
		}
		
		return flag;
	}

}
