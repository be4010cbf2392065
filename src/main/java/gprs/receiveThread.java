/*
 * Reads one device's frames from a socket, passes them to IBiz for storage and replies
 * JINTOUXIANOK on success. Each read is treated as one frame: characters 2-3 give its index and
 * 7-8 the total count. A 41-character frame, or a "#"-terminated frame whose index equals the
 * count, ends the message; if the stream ends first, the frames collected so far are still
 * inserted. The socket is closed in every case.
 */
package gprs;

import biz.Biz;
import biz.IBiz;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;

public class receiveThread extends Thread {
	Socket client;
	OutputStream os;
	public receiveThread(Socket socket) {
		client=socket;
	}
	IBiz biz=new Biz();
	int frameId=0;
	int length=0;
	@Override
	public void run() {
		try{
			InputStream is = client.getInputStream();
			os=client.getOutputStream();
			byte[] buffer = new byte[1024];
			int len = -1;
			System.out.println("start reading...");
			ArrayList<String> list=new ArrayList<>();
			while ((len = is.read(buffer)) != -1) {
				String text = new String(buffer, 0, len);
				System.out.println(text);

				frameId=Integer.parseInt(text.substring(2, 4));
				length=Integer.parseInt(text.substring(7, 9));
				System.out.println(new StringBuilder().append("id:").append(frameId).append(" length:").append(length).toString());

				//长度为41的帧单独构成一条数据
				if(text.length()==41){
					list.add(text);
					break;
					
				}else if(text.endsWith("#")&&frameId==length){
					text=text.substring(0, text.length()-1);
					list.add(text);
					break;
				}else if((list.size()+1)==frameId){
					list.add(text);
				}
				
				
			}
			System.out.println(new Date(System.currentTimeMillis()));
			System.out.println("insert");
			insert(list);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				client.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}
	private void insert(ArrayList<String> list) throws IOException {
		if(biz.insert(list)){
			os.write("JINTOUXIANOK".getBytes());
			os.flush();
			System.out.println(new StringBuilder().append("read finish...").append(new Date(System.currentTimeMillis())).toString());
		}
	}
}
