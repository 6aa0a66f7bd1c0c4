import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends GameCanvas implements Runnable
{
	//五个面板
	Image titleImage=null,//标题，菜单图案
		  gameImage=null, 
		  mapImage=null,
		  flipImage=null, 
		  aboutImage=null; 
	private Graphics bufferGraphics=bufferImage.getGraphics(),//主面板
				     bufferGraphics2=buffer.getGraphics();//游戏场景面板

	short[][] tileImage,//当前关卡的游戏图案
		      tileFlag;//砖块标志
	
	public boolean mirrorX=false,//镜像X，Y
		mirrorY=false;
	
	private static Player musicPlayer=null;
	
	public int musicTrack=-1;
	public int lastMusicTrack=-1;

	public boolean inMenu=true;//菜单第一项显示“开始”还是“继续”
	
	protected final Font font=Font.getFont(0,0,Font.SIZE_SMALL);//绘制菜单时候使用的字体

	byte menuState=-4;//菜单初始状态
	byte[] moveOffsets={0, 1, 11, 23};
		
	boolean[] keyHeld=new boolean[2];
	byte drawState=0;//菜单初始值为0
	boolean[] soundOn={true, true, true};
	byte[] animState=new byte[20];

	short[][] enemyPos =new short[30][2];
	//--------------怪物类型-----------------
	byte[] entityType=new byte[30];
	boolean[] entityAlive =new boolean[30];
	byte enemyCount=0;
	byte[] entityTimer =new byte[30];
	//---------怪物生命---------
	byte[] baseHp = {5, 1, 1, 1, 1, 1, 1, 1, 0, 100, 1, 100, 100, 10};
	byte[] enemyHp=new byte[30];
	boolean[] enemyFrozen=new boolean[30];
	//-----------怪物的dead ----------------
	byte[] dyingTimer=new byte[30];
	boolean[] enemyDying=new boolean[30];
	//---------怪物动画--------
	byte[][] entityAnim =new byte[30][4];
	//-------------怪物记录--------
	int[][] stageRecords =new int[14][2];
	boolean[] launchActive=new boolean[3];
	byte[] flagState=new byte[3];

	short cameraX2=0,cameraY=0;//摄像机X,Y坐标
	byte stage2=0;
	byte phase=0;//boss状态
	boolean introMode=false;
	boolean reverseAim=false;
	byte randomTarget=0;
	boolean bossActive=false;

	boolean active=false;
	short[] cameraPos=new short[2];
	byte eventTimer=0;
	byte activeItemCount=0;//地上item的数量
	short[][] actorPos=new short[30][2];

	byte[][] actorData=new byte[30][4];
	byte[] actorKind=new byte[30];
	boolean[] actorAlive=new boolean[30];

	byte exitIndex=-1;
	
	byte frameDelay=0;
	byte cursor=0;

	short offsetX=0;
	short offsetY=0;
	short viewWidth=0;
	short viewHeight=0;
	short levelWidth=0;
	short floorY=0;
	
	short[][] tileMap;

	private Image copyrightImage=null;

	protected long lastFrameTime=0;

	/**
	 * This only restarts when the index changes, so calling it every frame with the same animation
	 * does not rewind it.
	 */
	public void resetAnim(int table, byte[] anim, int animIndex)
	{
		if (anim[0]!=animIndex)
		{
			anim[0]=(byte)animIndex;
			anim[1]=0;
			anim[2]=(byte)animData[table][anim[0]][anim[1]][0];
			anim[3]=(byte)animData[table][anim[0]][anim[1]][1];
		}
	}

	/**
	 * anim holds the animation index, frame index, frame countdown and a second per-frame value. A
	 * frame whose first value is 0 wraps to frame 0, and -1 ends the animation with frame -1 and
	 * returns false. A negative countdown returns false untouched.
	 */
	public boolean advanceAnim(int table, byte[] anim)
	{
		boolean running=false;

		if (anim[2]>=0)
		{
			anim[2]--;

			if (anim[2]<=0)
			{
				anim[1]++;

				if (animData[table][anim[0]][anim[1]][0]==0)
				{
					anim[1]=0;
				} else
					if (animData[table][anim[0]][anim[1]][0]==-1)
					{
						anim[1]=-1;

						return running;
					}

				anim[2]=(byte)animData[table][anim[0]][anim[1]][0];
				anim[3]=(byte)animData[table][anim[0]][anim[1]][1];
			}

			running=true;
		}

		return running;
	}

	//装载游戏种的地图（m)
	public void loadTileMap()
	{
		try
		{
			InputStream is=this.getClass().getResourceAsStream("/m.m");

			int x=0;
			int y=0;

			tileImage=null;

			x=is.read();
			y=is.read();

			tileImage=new short[y][x];

			tileFlag=null;

			tileFlag=new short[y][x];

			for(int i=0; i<y; i++)
			{
				for(int j=0; j<x; j++)
				{
					int phase=is.read();
					// Each byte packs a tile: the low nibble is an image offset from 144 and the
					// high nibble is the flag. For example, 0x3A gives image 154 with flag 3.
					tileImage[i][j]=(short)(144+(phase&0x0f));
					tileFlag[i][j]=(short)(phase>>4);
				}
			}

			is.close();
		}
		catch(Exception e)
		{
		}
	}

	//装载关卡
	public void loadLevel(int level)
	{
		try
		{
			InputStream is=this.getClass().getResourceAsStream("/s."+(level>>1));
			//level为奇数时跳过前面的数据

			if ((level&1)==1)
			{
			int y=is.read()&0xff;
			int x=is.read()&0xff;

				for (int i=0; i<x*y; i++) is.read();

				for (int i=0; i<2; i++)
				{
					int skips=is.read()&0xff;					
					for (int j=0; j<skips*3; j++) is.read();
				}
			}
			int x=is.read()&0xff;
			int y=is.read()&0xff;
			tileMap=new short[y][x];

			levelWidth=(short)(x*12);
			floorY=(short)(y*12);

			for (int i=0; i<y; i++)
			{
				for (int j=0; j<x; j++)
				{
					int t;

					// A stored 0 becomes 0xff.
					if ((t=is.read()&0xff)==0)
					{
						tileMap[i][j]=0xff;
					} else
						{
							tileMap[i][j]=(short)t;
						}
				}
			}
			//本部分当level!=19装载关卡，否则设置boss参数初始值
			if (level!=19)
			{
				//地上的item
				activeItemCount =(byte)(is.read()&0xff);

				for (int i=0; i<activeItemCount; i++)
				{
					actorAlive[i]=true;

					actorPos[i][0]=(short)((is.read()&0xff)*12);
					actorPos[i][1]=(short)((is.read()&0xff)*12);

					int t=is.read()&0xff;

					actorKind[i]=(byte)(t&0xf);

					// This runs for every item, so the last item read decides exitIndex, and it is
					// -1 unless that item's high nibble is set.
					exitIndex=((t>>4)==0) ? (byte)(-1) : (byte)i;

					// The -1 makes resetAnim see a changed index, so stale data from a previous
					// level is always restarted.
					actorData[i][0]=-1;
					resetAnim(2,actorData[i],0);
				}
				
				//设置怪物
				enemyCount=(byte)(is.read()&0xff);

				for (int i=0; i<enemyCount; i++)
				{
					entityAlive[i]=true;
					enemyPos[i][0]=(short)((is.read()&0xff)*12);
					enemyPos[i][1]=(short)((is.read()&0xff)*12);

					int t=is.read()&0xff;

					// The type is the low nibble. It indexes baseHp and stageRecords, which have
					// 14 entries each.
					entityType[i]=(byte)(t&0xf);
					configureEnemy(i,(t>>4)!=0);
					enemyHp[i]=baseHp[entityType[i]];
					entityTimer[i]=0;
					enemyFrozen[i]=false;
					dyingTimer[i]=2;

					entityAnim[i][0]=-1;
					entityAnim[i][1]=0;
					entityAnim[i][3]=0;

					stageRecords[entityType[i]][0]=0;

					switch(entityType[i])
					{
					// Cases 3, 4 and 7 fall through on purpose. Type 3 also gets the animation of
					// types 0 and 1, and type 4 also gets the -1 record of types 9 and 10.
					case 3:
						stageRecords[entityType[i]][0]=-1;

					case 0:
					case 1:
						resetAnim(3, entityAnim[i], 0);

						break;
					case 2:
						entityAlive[i]=false;

						break;
					case 4:
						entityTimer[i]=3;
						entityAnim[i][2]=14;
					case 9:
					case 10:
						stageRecords[entityType[i]][0]=-1;

						break;
					case 5:
						entityAnim[i][2]=3;

						break;
					case 7:
						entityAnim[i][2]=3;

					default:
						break;
					}
				}
			}
			else
			{//level==19时设置boss
				activeItemCount=0;
				cameraPos[0] = 0;
				// Boss positions are in units of 1/96. For example, -7680/96 gives cameraY -80, so
				// enemyPos[0][1] becomes 88-(-80)=168.
				cameraPos[1] = -7680;
				cameraX2 = 0;
				cameraY = (short)(cameraPos[1] / 96);
				introMode = true;
				phase = 2;
				stage2 = 0;
				reverseAim = true;
				eventTimer=0;
				randomTarget = 60;
				bossActive = false;
				active = !reverseAim;
				enemyCount = 11;
				entityAlive[0] = true;
				entityType[0] = 13;
				configureEnemy(0, !reverseAim);
				enemyPos[0][0] = (short)(72 + 1 + (enemyDying[0] ? 14 : 0) - cameraX2);
				enemyPos[0][1] = (short)(88 - cameraY);
				enemyHp[0] = baseHp[entityType[0]];
				enemyFrozen[0] = false;
				dyingTimer[0] = 2;
				entityTimer[0] = 0;
				stageRecords[entityType[0]][0] = 0;
				for(int i=1; i<3; i++) {
					entityAlive[i] = true;
					// Slots 12 and 13 keep the unscaled positions of boss parts 1 and 2. For
					// example, 9216/96-(-80) puts both at y 176.
					enemyPos[11 + i][1] = 9216;
					enemyPos[i][1] = (short)(enemyPos[11 + i][1] / 96 - cameraY);
					entityType[i] = 11;
					configureEnemy(i, reverseAim);
					enemyHp[i] = baseHp[ entityType[i] ];
					enemyFrozen[i] = false;
					dyingTimer[i] = 2;
					stageRecords[ entityType[i] ][0] = -1;
					launchActive[i] = false;
					flagState[i] = 0;
				}
				enemyPos[12][0] = 6624;
				// 6624/96 puts part 1 at x 69, and 8736/96 puts part 2 at x 91.
				enemyPos[1][0] = (short)(enemyPos[12][0] / 96 - cameraX2);
				enemyPos[13][0] = 8736;
				enemyPos[2][0] = (short)(enemyPos[13][0] / 96 - cameraX2);
			}

			is.close();
		}
		catch(Exception e)
		{
		}
	}

	public void onIdle(int ms)
	{
	}

	public void onReset()
	{
	}

	//播放音乐
	public void playMusic(int track)
	{
		try
		{
			if (soundOn[0])
			{
				if (musicTrack!=track)
				{
					stopMusic();

					musicPlayer=Manager.createPlayer(this.getClass().getResourceAsStream("/"+track+".mid"),"audio/midi");

					musicTrack=track;
				}

				// Tracks below 5 loop 255 times, and the others play once. Calling this with the
				// current track restarts it without making a new player.
				if (musicTrack<5)
				{
					musicPlayer.setLoopCount(255);
				} else
					{
						musicPlayer.setLoopCount(1);
					}

				musicPlayer.start();
			}
		}
		catch(Exception e)
		{
		}
	}

	public void stopMusic()
	{
		try
		{
			// Nothing stops while sound is off. The stopped track is kept in lastMusicTrack.
			if ((musicTrack>-1) && (musicPlayer!=null) && (soundOn[0]))
			{
				lastMusicTrack=musicTrack;
				musicTrack=-1;
				musicPlayer.stop();
				musicPlayer.close();
				musicPlayer=null;
			}
		}
		catch(Exception e)
		{
		}
	}
	
	//返回start到end之间（含两端）的随机数
	public int randomInt(int start, int end) 
	{
		// >>>1 clears the sign bit so the modulo is never negative, and both ends are included.
		// For example, randomInt(3,5) gives 3, 4 or 5.
		return (new Random().nextInt()>>>1) % (end - start + 1) + start;
	}

	/**
	 * Digits are stored least significant first. The return value counts leading zeros, but never
	 * the units digit. For example, 407 in 5 slots gives {7,0,4,0,0} and returns 2. Digits beyond
	 * the array length are dropped.
	 */
	public byte fillDigits(int score, byte[] bcd)
	{
		int m=score;

		for(int i=0; i<bcd.length; i++)
		{
			bcd[i]=(byte)(m%10);
			m/=10;
		}

		byte z=0;

		for (int i=bcd.length-1; i>0; i--)
		{
			if (bcd[i]!=0) break;

			z++;
		}

		return z;
	}

	public void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor)
	{
		// Coordinates are scaled by 3/2 on any axis that is not centered. For example, y 9 becomes
		// 13.
		if ((anchor&Graphics.HCENTER)==0) x=x*3/2;

		if ((anchor&Graphics.VCENTER)==0) y=y*3/2;

		g.setFont(this.font);
		g.setColor(outlineColor);
		// Four 1-pixel offsets draw the outline first, and the main colour is drawn last so it
		// sits on top.
		g.drawString(text,x-1,y,anchor);
		g.drawString(text,x+1,y,anchor);
		g.drawString(text,x,y-1,anchor);
		g.drawString(text,x,y+1,anchor);

		g.setColor(color);
		g.drawString(text,x,y,anchor);
	}

	protected int readHiScore(int index)
	{
		int score=0;

		try
		{
			// Records 1 to 8 hold scores as decimal strings, and records 9 to 16 hold one flag
			// byte each. If the store is missing, the result is 0.
			RecordStore store=RecordStore.openRecordStore("HiScore", false);

			byte[] rec=store.getRecord(index+1);

			score=Integer.parseInt(new String(rec));

			store.closeRecordStore();
		}
		catch(RecordStoreException e)
		{
		}

		return score;
	}

	protected byte readHiScoreFlag(int index)
	{
		// -1 is returned when the store cannot be read.
		byte flag=-1;

		try
		{
			RecordStore store=RecordStore.openRecordStore("HiScore", false);

			byte[] rec=store.getRecord(index+8+1);

			flag=rec[0];

			store.closeRecordStore();
		}
		catch(RecordStoreException e)
		{
			e.printStackTrace();
		}

		return flag;
	}

	protected void writeHiScore(int score, int index)
	{
		try
		{
			RecordStore store;
			store = RecordStore.openRecordStore("HiScore", true);
	
			byte[] rec=Integer.toString(score).getBytes();
	
			// setRecord only replaces records that already exist.
			store.setRecord(index+1,rec,0,rec.length);
	
			store.closeRecordStore();
		}
		catch(RecordStoreException e)
		{
		}
	}

	protected void writeHiScoreFlag(byte flag, int index)
	{
		try
		{
			RecordStore store=RecordStore.openRecordStore("HiScore", true);

			byte[] rec={ flag };

			store.setRecord(index+1+8,rec,0,rec.length);

			store.closeRecordStore();
		}
		catch(RecordStoreException e)
		{
		}
	}
	
	public short setFlipFlags(int b1, boolean up, int b2, boolean vertical, boolean flip, int p)
	{
		this.mirrorX=vertical;
		this.mirrorY=flip;
		
		return (short)p;
	}

	public void drawTileInView(Graphics g, short image, short x, short y)
	{
		g.setClip(0,offsetY,180,168);
		
		// The sheet is 16 tiles of 12 pixels across. For example, image 35 reads from column 3,
		// row 2, which is source (36,24).
		drawSprite(g, gameImage, (short)(x-offsetX), (short)(y-offsetY), (image%16)*12, (image/16)*12, mirrorX,mirrorY, 192,192);
	}

	public void drawTileBuffer(Graphics g, short image, short x, short y)
	{
		drawSprite(bufferGraphics2, gameImage, (short)(x*12), (short)(y*12), (image%16)*12, (image/16)*12, this.mirrorX,this.mirrorY, 192,192);
		
		mirrorX=false;
		mirrorY=false;
	}

	public void drawTile(short image, short x, short y)
	{
		if (menuState==1)
		{
			drawSprite(bufferGraphics, titleImage, (short)(x*12), (short)(y*12), (image%16)*12, (image/16)*12, mirrorX,mirrorY, 192,108);
		} else
			{
				drawSprite(bufferGraphics, gameImage, (short)(x*12), (short)(y*12), (image%16)*12, (image/16)*12, mirrorX,mirrorY, 192,192);
			}

		// The mirror flags are cleared, so they apply to one tile only.
		mirrorX=false;
		mirrorY=false;
	}

	public void drawTileOffset(short image, short x, short y, short ox, short oy)
	{
		drawSprite(bufferGraphics, gameImage, (short)((x*12)+ox), (short)((y*12)+oy), (image%16)*12, (image/16)*12, mirrorX,mirrorY, 192,192);
		mirrorX=false;
		mirrorY=false;
	}
	
	/**
	 * The clip is set to the 12x12 cell and then the whole sheet is drawn shifted, so only that
	 * cell shows. When only bottom is set, flip.png is drawn at the same offsets, so it must share
	 * game.png's layout.
	 */
	private void drawSprite(Graphics g, Image src, short x, short y, int srcx, int srcy, boolean top, boolean bottom, int srcw, int srch)
	{
		g.setClip(x,y,12,12);
		if (bottom && !top) 
			g.drawImage(flipImage, x-srcx,y-srcy, Graphics.LEFT|Graphics.TOP);
		else
			g.drawImage(src,x-srcx,y-srcy,Graphics.LEFT|Graphics.TOP);
		g.setClip(0,0,180,viewHeight);
	}

	private void loadTitleImages()
	{
		try
		{
			if (titleImage==null)
			{
				titleImage=Image.createImage("/title60.png");
			}

			if (copyrightImage==null)
			{
				copyrightImage=Image.createImage("/copyright.png");
			}
		}
		catch(Exception e)
		{
		}
	}

	private void releaseTitleImages()
	{
		if (titleImage!=null) titleImage=null;
		if (copyrightImage!=null) copyrightImage=null;
		// References are dropped before gc so the images can be freed before the next set loads.
		System.gc();
	}
	
	private void loadMapImage()
	{
		try
		{
			if (mapImage==null) mapImage=Image.createImage("/bmap.png");
		}
		catch(Exception e)
		{
		}
	}
	
	private void releaseGameImages()
	{
		if (gameImage!=null) gameImage=null;
		if (flipImage!=null) flipImage=null;
		System.gc();
	}

	private void loadGameImages()
	{
		try
		{
			if (gameImage==null) gameImage=Image.createImage("/game.png");
			if (flipImage==null) flipImage=Image.createImage("/flip.png");
		}
		catch(Exception e)
		{
		}
	}

	private void loadTileData()
	{
		try
		{
			InputStream is;
			byte[] twoBytes;
			byte width;
			byte height;
			int x;
			int y;

			is=this.getClass().getResourceAsStream("/t.m");
			twoBytes=new byte[2];
			tileImage=null;

			is.read(twoBytes);

			// Only the first byte of each two-byte header is used. Each tile is two bytes, flag
			// first and image second.
			width=twoBytes[0];

			is.read(twoBytes);

			height=twoBytes[0];

			tileImage=new short[height][width];
			tileFlag=new short[height][width];

			for (y=0; y<height; y++)
			{
				for (x=0; x<width; x++)
				{
					is.read(twoBytes);

					tileImage[y][x]=(short)twoBytes[1];//图案编号
					tileFlag[y][x]=(short)twoBytes[0];//砖块大类
				}
			}

			is.close();
		}
		catch(Exception e)
		{
		}
	}
	
	private void drawAboutScreen(Graphics g)
	{
		g.setFont(this.font);

		drawOutlinedText(g,"关于",(this.viewWidth>>1),8,Graphics.HCENTER|Graphics.TOP, 0xFF8000,0);

		g.drawImage(aboutImage,(this.viewWidth>>1),36,Graphics.HCENTER|Graphics.TOP);
	}

	private void drawMenu(Graphics g)
	{
		// drawState 0 to 5 picks the item drawn in white, and the rest are orange. inMenu chooses
		// between start and continue.
		if (inMenu)
			drawOutlinedText(g,"开    始",(this.viewWidth>>1)-offsetX,9,Graphics.HCENTER|Graphics.TOP,(drawState==0) ? 0xFFFFFF : 0xFF8000,0);
		else 
			drawOutlinedText(g,"继    续",(this.viewWidth>>1)-offsetX,9,Graphics.HCENTER|Graphics.TOP,(drawState==0) ? 0xFFFFFF : 0xFF8000,0);
		drawOutlinedText(g, "说    明",(this.viewWidth>>1)-offsetX,27,Graphics.HCENTER|Graphics.TOP,(drawState==1) ? 0xFFFFFF : 0xFF8000,0);
		drawOutlinedText(g, "设    定",(this.viewWidth>>1)-offsetX,45,Graphics.HCENTER|Graphics.TOP,(drawState==2) ? 0xFFFFFF : 0xFF8000,0);
		drawOutlinedText(g, "纪    录",(this.viewWidth>>1)-offsetX,63,Graphics.HCENTER|Graphics.TOP,(drawState==3) ? 0xFFFFFF : 0xFF8000,0);
		drawOutlinedText(g, "关    于",(this.viewWidth>>1)-offsetX,81,Graphics.HCENTER|Graphics.TOP,(drawState==4) ? 0xFFFFFF : 0xFF8000,0);
		drawOutlinedText(g, "退    出",(this.viewWidth>>1)-offsetX,99,Graphics.HCENTER|Graphics.TOP,(drawState==5) ? 0xFFFFFF : 0xFF8000,0);
	}
	
	protected void markStartTime()
	{
		lastFrameTime=System.currentTimeMillis();
	}

	protected long getElapsedTime()
	{
		long now=System.currentTimeMillis();

		return now-lastFrameTime;
	}

	private void drawBottomBar(Graphics g, String left, String right)
	{
		g.setFont(this.font);
		g.setColor(0xFF,0,0);
		g.fillRect(0,180,180,20);
		g.setColor(0xFF,0xFF,0xFF);

		if (left!="") g.drawString(left,8,this.viewHeight-4,Graphics.LEFT|Graphics.BOTTOM);
		if (right!="") g.drawString(right,168,this.viewHeight-4,Graphics.RIGHT|Graphics.BOTTOM);
	}
}
