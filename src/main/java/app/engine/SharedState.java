/*
 * A general holder whose data field takes a different shape per constructor. The shapes are a
 * parsed JSON object, a 104 by 104 grid of int flags, a list of Records read from a buffer, a
 * NodeList over a variable-type cache, a SHA-256 digest or a one-thread executor. Each instance
 * method casts data to the shape it expects, so it works only on an instance built for that shape.
 * markBlockedArea and markWallFlags write through addFlag, and submitTask feeds RequestTasks to
 * the executor. Static helpers look up cached regions, queue loader requests, sort names with
 * parallel values and decode map tiles into shared tables.
 */
package app.engine;

import app.json.JsonArray;
import app.json.JsonException;
import app.json.JsonObject;
import app.json.JsonTokener;
import app.tls.TlsTransport;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class SharedState{
	/** The alternate camera's yaw (PlayerAppearance.renderScene). */
	public static int altCameraYaw;
	public static final SharedState p11Font=new SharedState((Object)"p11_full");
	public static final SharedState p12Font=new SharedState((Object)"p12_full");
	public static final SharedState b12Font=new SharedState((Object)"b12_full");
	public static final SharedState verdana11Font=new SharedState((Object)"verdana_11pt_regular");
	public static final SharedState verdana13Font=new SharedState((Object)"verdana_13pt_regular");
	public static final SharedState verdana15Font=new SharedState((Object)"verdana_15pt_regular");
	public static final SortComparator noneMode;
	public static final SortComparator thirdMode;
	public static final SortComparator oneMode;
	public static final SortComparator twoMode;
	public static SpriteRasteriser activeRequest;
	public static SpriteRasteriser sessionCache;
	/** The title screen's "play now" text sprite. */
	public static SpriteRasteriser playNowText;
	public static Player lastEvent;
	public static Pixmap pendingBuffer;
	/** A sprite that the full client reset (ClientReset) lets go of. */
	public static Pixmap instance;
	public Object data;
	/**
	 * Returns a fresh array on each call, in a fixed order that differs from declaration order.
	 */
	public static final SharedState[] getFonts(){
		SharedState[] fonts=new SharedState[]
		{
			verdana13Font,
			b12Font,
			verdana15Font,
			p11Font,
			p12Font,
			verdana11Font
		};
		return(SharedState[]) fonts;
	}
	/**
	 * The NodeList's head map is checked first and its stored payload returned; only when the key
	 * is absent does it fall back to a default chosen from the key's declared type, 0 for INTEGER.
	 */
	public final int getCachedInteger(int key){
		NodeList p=(NodeList)data;
		HashMap head=(HashMap)p.head;
		if(head!=null){
			CacheKey v=(CacheKey)head.get(key);
			if(v!=null)
				return(Integer)v.payload;
		}
		ValueType type=((VarTypeCache)p.source).getVarType(key).type;
		Object def=null;
		if(type!=null){
			if(type==ValueType.INTEGER)
				def=0;
			else if(type==ValueType.LONG)
				def=-1L;
			else if(type==ValueType.STRING)
				def="";
		}
		return(Integer)def;
	}
	public final void parseJson(String source) throws UnsupportedEncodingException{
		// The first character picks the form: an object is parsed directly, and an array is
		// wrapped in a new object under arrayValues. Anything else is rejected, and parse errors
		// are rethrown as UnsupportedEncodingException with the same message.
		try{
			if(source.charAt(0)=='{')
				data=new JsonObject(source);
			else if(source.charAt(0)=='['){
				JsonArray values=new JsonArray(new JsonTokener(source));
				JsonObject wrapper=new JsonObject();
				data=wrapper;
				wrapper.put("arrayValues",values);
			}
			else
				throw new UnsupportedEncodingException("Invalid JSON passed to the JSON content builder.");
		}
		catch(JsonException e){
			throw new UnsupportedEncodingException(e.getMessage());
		}
	}
	/**
	 * There is no bounds check, so x and y must index inside the grid or the array access throws.
	 */
	public final void addFlag(int x,int y,int flag){
		((int[][]) data)[x][y]|=flag;
	}
	public final void removeFlag(int x,int y,int flag){
		((int[][]) data)[x][y]&=~flag;
	}
	public final void sortList(Comparator comp,boolean asc){
		if(asc)
			Collections.sort((ArrayList<?>)data,comp);
		else
			Collections.sort((ArrayList<?>)data,Collections.reverseOrder(comp));
	}
	/**
	 * startX and startY give the first cell, while endX and endY act as extents added to them;
	 * cells outside 0..103 are skipped. Example: startX 100 with endX 10 visits 100..109 but marks
	 * only 100..103. The blocking mask 131328 holds the 256 bit plus 131072.
	 */
	public final void markBlockedArea(boolean blocking,int startX,int startY,int endX,int endY){
		int mask=256;
		if(blocking)
			mask=131328;
		for(int by=startX;by<endX+startX;++by){
			if(by>=0&&by<104){
				for(int bx=startY;bx<startY+endY;++bx){
					if(bx>=0&&bx<104)
						addFlag(by,bx,mask);
				}
			}
		}
	}
	/**
	 * flag selects the shape and baseFlag 0..3 its rotation. Shape 0 marks the tile and one side
	 * neighbour, 1 or 3 the tile and one diagonal neighbour, and 2 the tile and two side
	 * neighbours. Each neighbour gets the matching opposite bit. Neighbours are not
	 * bounds-checked, so the tile must not sit on the grid's edge.
	 */
	public final void markWallFlags(boolean actor,int x,int y,int flag,int baseFlag){
		if(flag==0){
			if(baseFlag==0){
				addFlag(x,y,128);
				addFlag(x-1,y,8);
			}
			if(baseFlag==1){
				addFlag(x,y,2);
				addFlag(x,y+1,32);
			}
			if(baseFlag==2){
				addFlag(x,y,8);
				addFlag(x+1,y,128);
			}
			if(baseFlag==3){
				addFlag(x,y,32);
				addFlag(x,y-1,2);
			}
		}
		if(flag==1||flag==3){
			if(baseFlag==0){
				addFlag(x,y,1);
				addFlag(x-1,y+1,16);
			}
			if(baseFlag==1){
				addFlag(x,y,4);
				addFlag(x+1,y+1,64);
			}
			if(baseFlag==2){
				addFlag(x,y,16);
				addFlag(x+1,y-1,1);
			}
			if(baseFlag==3){
				addFlag(x,y,64);
				addFlag(x-1,y-1,4);
			}
		}
		if(flag==2){
			if(baseFlag==0){
				// Shape 2 puts two shape-0 bits on the tile: 130 is 128|2, the bits of baseFlag 0
				// and 1.
				addFlag(x,y,130);
				addFlag(x-1,y,8);
				addFlag(x,y+1,32);
			}
			if(baseFlag==1){
				addFlag(x,y,10);
				addFlag(x,y+1,32);
				addFlag(x+1,y,128);
			}
			if(baseFlag==2){
				addFlag(x,y,40);
				addFlag(x+1,y,128);
				addFlag(x,y-1,2);
			}
			if(baseFlag==3){
				addFlag(x,y,160);
				addFlag(x,y-1,2);
				addFlag(x-1,y,8);
			}
		}
		// actor repeats the same shapes in a separate, higher bit range, with 65536 and 4096
		// pairing as 128 and 8 do above.
		if(actor){
			if(flag==0){
				if(baseFlag==0){
					addFlag(x,y,65536);
					addFlag(x-1,y,4096);
				}
				if(baseFlag==1){
					addFlag(x,y,1024);
					addFlag(x,y+1,16384);
				}
				if(baseFlag==2){
					addFlag(x,y,4096);
					addFlag(x+1,y,65536);
				}
				if(baseFlag==3){
					addFlag(x,y,16384);
					addFlag(x,y-1,1024);
				}
			}
			if(flag==1||flag==3){
				if(baseFlag==0){
					addFlag(x,y,512);
					addFlag(x-1,y+1,8192);
				}
				if(baseFlag==1){
					addFlag(x,y,2048);
					addFlag(x+1,y+1,32768);
				}
				if(baseFlag==2){
					addFlag(x,y,8192);
					addFlag(x+1,y-1,512);
				}
				if(baseFlag==3){
					addFlag(x,y,32768);
					addFlag(x-1,y-1,2048);
				}
			}
			if(flag==2){
				if(baseFlag==0){
					addFlag(x,y,66560);
					addFlag(x-1,y,4096);
					addFlag(x,y+1,16384);
				}
				if(baseFlag==1){
					addFlag(x,y,5120);
					addFlag(x,y+1,16384);
					addFlag(x+1,y,65536);
				}
				if(baseFlag==2){
					addFlag(x,y,20480);
					addFlag(x+1,y,65536);
					addFlag(x,y-1,1024);
				}
				if(baseFlag==3){
					addFlag(x,y,81920);
					addFlag(x,y-1,1024);
					addFlag(x-1,y,4096);
				}
			}
		}
	}
	/**
	 * Overwrites every cell of the 104 by 104 grid. Cells in row or column 0, or at index 99 and
	 * above, get 16777215; all others get 16777216.
	 */
	public final void reset(){
		for(int s=0;s<104;++s){
			for(int i=0;i<104;++i){
				int[][] flags=(int[][])data;
				int s2;
				if(s==0||i==0||s>=99||i>=99)
					s2=16777215;
				else
					s2=16777216;
				flags[s][i]=s2;
			}
		}
	}
	public SharedState(Object packet){
		data=packet;
	}
	public SharedState(){
	}
	public SharedState(String json) throws UnsupportedEncodingException{
		this.parseJson(json);
	}
	public SharedState(byte[] input) throws UnsupportedEncodingException{
		String text=new String(input,"UTF-8");
		this.parseJson(text);
	}
	public SharedState(VarTypeCache types){
		NodeList p=new NodeList(types);
		data=p;
	}
	/**
	 * Reads a 16-bit length, a one-byte flag compared against 1 and a 16-bit entry count. It then
	 * reads that many Records, each given the flag as 0 or 1 and the length, into an ArrayList
	 * kept as data.
	 */
	public SharedState(Reader packet){
	    super();
	    int dataLengthFromPacket=packet.readUnsignedShort();
	    boolean invalidBitSize=packet.readUnsignedByte()==1;
	    int entryCount=packet.readUnsignedShort();
	    data=new ArrayList(entryCount);
	    for(int index=0;index<entryCount;++index){
	      Record file=new Record(packet,(byte)(invalidBitSize?1:0),dataLengthFromPacket);
	      ((ArrayList) data).add(file);
	    }
	  }
	static{
		oneMode=new SortComparator(1);
		twoMode=new SortComparator(2);
		noneMode=new SortComparator(0);
		thirdMode=new SortComparator(3);
	}
	/**
	 * Code 11 stores a SHA-256 MessageDigest, or null after printing the stack trace if the
	 * algorithm is unavailable. Any other code stores a ThreadPoolExecutor with one thread, no
	 * keep-alive and a one-task queue, whose threads come from a RestThreadFactory tied to this
	 * instance.
	 */
	public SharedState(int x){
		switch(x){
		  case 11:
		    MessageDigest digest;
		    try{
		      digest=MessageDigest.getInstance("SHA-256");
		    }catch(NoSuchAlgorithmException e){
		    	e.printStackTrace();
		      digest=null;
		    }
		    data=digest;
		  break;
		  default:
			RestThreadFactory factory=new RestThreadFactory(this);
			ArrayBlockingQueue queue=new ArrayBlockingQueue(1);
		    data=new ThreadPoolExecutor(1,1,0L,TimeUnit.MILLISECONDS,queue,factory);
		}

	}
	/**
	 * A full one-slot queue returns an error result marked Queue full before submitting, since
	 * with the single thread busy the executor's default policy would reject the task. Otherwise
	 * the RequestTask's Future is stored in the returned result.
	 */
	public androidx.emoji2.text.m_2 submitTask(TlsTransport transport){
		ThreadPoolExecutor pool=(ThreadPoolExecutor)data;
		if(pool.getQueue().remainingCapacity()<=0){
			System.err.println("REST thread pool queue is empty\r\n"+
			"Thread pool size "+pool.getCorePoolSize()+" Queue capacity 1");
			androidx.emoji2.text.m_2 err=new androidx.emoji2.text.m_2(13,false);
			err.m="Queue full";
			Future future=(Future)err.l_3;
			if(future!=null){
				future.cancel(true);
				err.l_3=null;
			}
			return err;
		}
		Future future=pool.submit(new RequestTask(transport));
		androidx.emoji2.text.m_2 result=new androidx.emoji2.text.m_2(13,false);
		result.l_3=future;
		return result;
	}
	/**
	 * Returns regions[index] of the cached RegionData for cacheId, or null when index is negative
	 * or not below regionCount.
	 */
	public static TrackEntry getCachedEntry(int cacheId,int index){
		RegionData compressedEntry=(RegionData)RenderCache.entries.get(cacheId);
		if(index>=0&&index<compressedEntry.regionCount){
			return compressedEntry.regions[index];
		}
		return null;
	}
	/**
	 * The request is appended under pending's lock before the monitor block. A new daemon
	 * LoaderThread starts only when idleCount is 0, and every call resets idleCount to 600 and
	 * clears stopRequested.
	 */
	public static void queueRequest(int id,byte[] payload,BlockCache loader){
		NodeList2 pending=LoaderThread.pending;
		FrameTimer request=new FrameTimer();
		request.type=0;
		request.group=id;
		request.data=payload;
		request.store=loader;
		synchronized(pending){
		  pending.addLast(request);
		}
		synchronized(LoaderThread.monitor){
			if(LoaderThread.idleCount==0){
				LoaderThread.thread=new Thread(new LoaderThread());
				LoaderThread.thread.setDaemon(true);
				LoaderThread.thread.start();
				LoaderThread.thread.setPriority(5);
			}
			LoaderThread.idleCount=600;
			LoaderThread.stopRequested=false;
		}
	}
	/**
	 * Sorts names over low..high inclusive and applies every swap to values too, keeping pairs
	 * aligned. The middle element is the pivot, moved to high, then one left-to-right pass gathers
	 * smaller names before store. Example: names b,a with values 2,1 on 0..1 become a,b and 1,2
	 * with pivot b; a is smaller, so store becomes 1 and b returns to index 1.
	 */
	public static void quickSort(String[] names,int[] values,int low,int high){
		if(low<high){
			int mid=(high+low)/2;
			String pivot=names[mid];
			names[mid]=names[high];
			names[high]=pivot;
			int pivotValue=values[mid];
			values[mid]=values[high];
			values[high]=pivotValue;
			int store=low;
			for(int index=low;index<high;++index){
				// null names end up last; names equal to the pivot move left only on odd indices
				if(pivot!=null){
					String current=names[index];
					if(current==null||current.compareTo(pivot)>=(index&1))
						continue;
				}
				String swapName=names[index];
				names[index]=names[store];
				names[store]=swapName;
				int swapValue=values[index];
				values[index]=values[store];
				values[store]=swapValue;
				store++;
			}
			names[high]=names[store];
			names[store]=pivot;
			values[high]=values[store];
			values[store]=pivotValue;
			quickSort(names,values,low,store-1);
			quickSort(names,values,store+1,high);
		}
	}
	/**
	 * Consumes one tile's opcode stream. Coordinates outside plane 0..3 or cell 0..103 still read
	 * and discard the same opcodes, which keeps the buffer aligned for the next tile.
	 */
	public static final void decodeTile(Reader packet,int z,int x,int y,int baseX,int baseY,int value){
		if(z<0||z>=4||x<0||x>=104||y<0||y>=104){
			int opcode;
			while(true){
				opcode=packet.readUnsignedShort();
				if(opcode==0)
					break;
				if(opcode==1){
					packet.readUnsignedByte();
					break;
				}
				if(opcode<=49)
					packet.readSignedShort();
			}
			return;
		}
		// Cleared before the loop so a tile without a 50..81 opcode ends with 0.
		MapTables.tileFlags[z][x][y]=0;
		int opcode;
		while(true){
			opcode=packet.readUnsignedShort();
			if(opcode==0)
				break;
			if(opcode==1){
				// A stored 1 counts as 0, and the light value is the plane below minus height*8,
				// e.g. height 10 on plane 1 subtracts 80. The immediate return skips the computed
				// default below.
				int height=packet.readUnsignedByte();
				if(height==1)
					height=0;
				if(z==0){
					MapTables.lightTable[0][x][y]=-height*8;
				}else{
				    MapTables.lightTable[z][x][y]=MapTables.lightTable[z-1][x][y]-height*8;
				}
				return;
			}
			if(opcode<=49){
				// Opcodes 2..49 carry a height and pack two values, (opcode-2)/4 and
				// (opcode-2+value)&3; opcode 7 with value 1 gives 1 and 2.
				int elevation2=packet.readSignedShort();
				RegionLoader.heights[z][x][y]=(short)elevation2;
				CharsetTable.overlayTypes[z][x][y]=(byte)((opcode-2)/4);
				TileSettings.tileFlags[z][x][y]=(byte)((opcode-2+value)&3);
			}else if(opcode<=81){
				MapTables.tileFlags[z][x][y]=(byte)(opcode-49);
			}else{
				RsaKeys.table[z][x][y]=(short)(opcode-81);
			}
		}
		if(z==0){
	    	// With no explicit height, plane 0 sums three interpolated samples, each centred by
	    	// subtracting 128 and weighted 1, 1/2 and 1/4. The sum is scaled by 0.3, raised by 35
	    	// and clamped to 10..60; all samples at 128 give 35, stored as -280.
	    	int brightness = (int)((InterpolatedTile.interpolate(baseX+978096, baseY+648161, 4)-128+(InterpolatedTile.interpolate(baseX+943025, baseY+594059, 2)-128>>1)+(InterpolatedTile.interpolate(baseX+932731, baseY+556238, 1)-128>>2)) * 0.300000000000000011102230246251565404236316680908203125D) + 35;
	    	if (brightness < 10) {
	    		brightness = 10;
	    	} else if (brightness > 60) {
	    		brightness = 60;
	    	}  
	    	MapTables.lightTable[0][x][y]=-brightness*8;
		}else{
			// Upper planes sit a fixed 240 below the plane beneath.
			MapTables.lightTable[z][x][y]=MapTables.lightTable[z-1][x][y]-240;
		}
	}
}
