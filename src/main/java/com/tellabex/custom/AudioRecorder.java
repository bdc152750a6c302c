/*
 * Records microphone audio as 16-bit mono PCM at 8000 Hz on a background thread and encodes it to
 * MP3 through SimpleLame, exposing init, start, pause, stop and query calls to JavaScript. The
 * volatile State field is shared between the JavaScript-facing calls and the worker: start sets 1,
 * pause sets 2, stop sets 0, and the worker loop runs only while it reads 1. The output stream and
 * encoder stay open across a pause and are closed either by the worker after a stop during
 * recording or by stop itself when paused. awaitWorker joins the previous thread before a new one
 * starts or a paused stop closes the stream.
 */
package com.tellabex.custom;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.uraroji.garage.android.lame.SimpleLame;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioRecorder extends UZModule {
	private int sampleRateInHZ = 8000;      //采样率，8000即可
	private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Set by init, or by start when no path was given; the worker reads this many shorts per loop
	 * pass.
	 */
	private int minBufferSize;
	private String mp3Path;					// mp3文件路径转换成绝对路径
	private volatile int State = 0;				// 录制状态 0为未录制 or 停止 ,1为正在录制,2为暂停
	FileOutputStream output = null;			// mp3文件输出流
	/**
	 * Milliseconds summed across pauses, reset to 0 only when the file is closed; reported in
	 * seconds, so 2500 ms is returned as 2.5.
	 */
	public long audioTime=0;				// 当前录制时间
	/**
	 * Receives the final reply from the worker once it has left the loop with State 2 and flushed
	 * the encoder.
	 */
	private UZModuleContext pauseContext=null;			// 暂停的情况下不能马上停止执行stop的回调函数，只能等暂停结束
	/**
	 * Set by stop or by the worker itself after an error; the worker answers it once the stream is
	 * closed.
	 */
	private UZModuleContext stopContext=null;
	private Thread worker=null;							// the last recording thread
	static {
		// Loads the native library before any SimpleLame call can run.
		System.loadLibrary("mp3lame");						// 加载
	}

	public AudioRecorder(UZWebView webview) {
		super(webview);
	}

	@UzJavascriptMethod					// 初始化，路径不是mp3时返回错误 msg 0
	public void jsmethod_init(UZModuleContext moduleContext) {
		final JSONObject err=new JSONObject();
		String filePath = moduleContext.optString("path");
		mp3Path = UZUtility.makeRealPath(filePath,getWidgetInfo());
		if (!mp3Path.endsWith(".mp3")){
			try {
				err.put("msg", 0);				// 路径错误
				moduleContext.error(null,err, true);
			} catch (JSONException JsonE) {
				JsonE.printStackTrace();
			}
			mp3Path = null;
		}
		else {
			File f = new File(mp3Path);
			File fParent = f.getParentFile();
			if (!fParent.exists()) {
				fParent.mkdirs();
			}
			minBufferSize = AudioRecord.getMinBufferSize(sampleRateInHZ, channelConfig, audioFormat);
		}
	}

	@UzJavascriptMethod					// 开始录音
	public void jsmethod_start(final UZModuleContext moduleContext) {		// moduleContext为回调函数 先进界面中调用
		final JSONObject ret=new JSONObject();
		final JSONObject err=new JSONObject();
		if(mp3Path==null||mp3Path==""){
			mp3Path =UZUtility.makeRealPath("fs://temp/temp.mp3",getWidgetInfo());
			File f = new File(mp3Path);				// 创建文件夹
			File fParent = f.getParentFile();
			if (!fParent.exists()){
				fParent.mkdirs();
			}
			minBufferSize = AudioRecord.getMinBufferSize(sampleRateInHZ, channelConfig, audioFormat);
		}
		if(State==1){					// 判断是否正在录制，是返回错误
			try {
				err.put("msg",0);		// 正在录制
				moduleContext.error(null, err, false);
			} catch (JSONException JsonE) {
				JsonE.printStackTrace();
			}
		}
		else{
			// Joining first means the previous thread has flushed and replied; previous is kept so
			// a failed resume from pause restores State 2 rather than 0.
			awaitWorker();
			final int previous = State;
			State = 1;
			(worker = new Thread() {				// 实际录音函数，实现后台录制
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
					AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,				// 新建AudioRecord
							sampleRateInHZ, channelConfig, audioFormat, minBufferSize * 2);
					// 8000 * 2 * 1 * 5 = 80000 shorts, although each read fills only minBufferSize
					// of them.
					short[] buffer = new short[sampleRateInHZ * (16 / 8) * 1 * 5];
					// With 80000 samples this is 7200 + 80000 * 2 * 1.25 = 207200 bytes, enough
					// for one encoded read or a flush.
					byte[] mp3buffer = new byte[(int)(7200 + (buffer.length * 2 * 1.25))];
					// Resuming after a pause finds output still open, so the same file and encoder
					// continue without a second init.
					if(output==null) {				// output为null
						try {
							output = new FileOutputStream(new File(mp3Path));			// 输出流
						}
						catch (FileNotFoundException e) {				// 输出流创建失败则返回错误
							audioRecord.release();
							State = previous;
							try {
								err.put("msg", 1);
								moduleContext.error(null, err, false);
								return ;
							} catch (JSONException JsonE) {
								JsonE.printStackTrace();
								return ;
							}
						}
						// Input and output sample rates are both 8000 with one channel.
						SimpleLame.init(sampleRateInHZ, 1, sampleRateInHZ, 32);
					}
					try {
						audioRecord.startRecording();						// 开始录制
					}
					catch (IllegalStateException e) {
						audioRecord.release();
						State = previous;
						try {
							err.put("msg", 2);
							moduleContext.error(null, err, false);
							return ;
						} catch (JSONException JsonE) {
							JsonE.printStackTrace();
							return ;
						}
					}
					long OldTime=Calendar.getInstance().getTimeInMillis();
					while (State == 1) {
						// Returns the number of shorts read, or a negative error code that ends
						// recording.
						int bufferReadResult = audioRecord.read(buffer, 0, minBufferSize);
						if(bufferReadResult<0){
							try {
								err.put("msg", 3);
								moduleContext.error(null, err, false);
							} catch (JSONException JsonE) {
								JsonE.printStackTrace();
							}
							break ;
						}
						else {
							if (bufferReadResult > 0) {           // 每隔一段时间写入文件
								// The same buffer is passed for both channel arguments because the
								// input is mono.
								int encodedSize = SimpleLame.encode(buffer, buffer, bufferReadResult, mp3buffer);
								if (encodedSize < 0) {
									try {
										err.put("msg", 4);
										moduleContext.error(null, err, false);
										break;
									} catch (JSONException JsonE) {
										JsonE.printStackTrace();
										break;
									}
								}
								if (encodedSize > 0) {
									try {
										output.write(mp3buffer, 0, encodedSize);
									} catch (IOException e) {
										try {
											err.put("msg", 5);
											moduleContext.error(null, err, false);
											break;
										} catch (JSONException JsonE) {
											JsonE.printStackTrace();
											break;
										}
									}
								}
							}
							long CurrentTime=Calendar.getInstance().getTimeInMillis();
							// Elapsed wall time is added each pass, including time spent blocked
							// in read.
							audioTime+=(CurrentTime-OldTime);
							OldTime=CurrentTime;
							try {
								ret.put("current",audioTime/1000.0);	// 正常运行返回audioTime
								// Passing false keeps the callback open so progress can be
								// reported on every pass.
								moduleContext.success(ret, false);
							} catch (JSONException JsonE) {
								JsonE.printStackTrace();
							}
						}
					}
					if (State == 1) {					// a read, encode or write error ended the loop: close as stop does
						stopContext = moduleContext;
						State = 0;
					}
					// Runs on every exit from the loop, pause included, writing the encoder's
					// remaining frames.
					int flushResult = SimpleLame.flush(mp3buffer);
					if (flushResult < 0) {
						try {
							err.put("msg", 4);
							moduleContext.error(null, err, false);
						} catch (JSONException JsonE) {
							JsonE.printStackTrace();
						}
					}
					if (flushResult > 0) {
						try {
							output.write(mp3buffer, 0, flushResult);
						} catch (IOException e) {
							try {
								err.put("msg", 5);
								moduleContext.error(null, err, false);
							} catch (JSONException JsonE) {
								JsonE.printStackTrace();
							}
						}
					}
					audioRecord.stop();
					audioRecord.release();
					// Paused: the stream and encoder are left open for the next start, and only
					// pauseContext is answered.
					if(State==2){
						try {
							ret.put("current",audioTime/1000.0);
							pauseContext.success(ret, true);
						} catch (JSONException JsonE) {
							JsonE.printStackTrace();
						}
					}
					// Stop arrived while recording, or an error ended the loop. The stream is closed and the state is reset
					// only here, after the flush.
					else if(State==0){
						// Success is reported only when close succeeds, but the encoder, stream
						// and timer are reset either way.
						boolean closed = true;
						try {
							output.close();
						} catch (IOException e) {
							closed = false;
							try {
								err.put("msg", 6);						// 无法关闭输出流，返回错误
								stopContext.error(null, err, true);
							} catch (JSONException JsonE) {
								JsonE.printStackTrace();
							}
						}
						if (closed) {
							try {
								ret.put("current",audioTime/1000.0);
								ret.put("path",mp3Path);
								stopContext.success(ret, true);
							} catch (JSONException JsonE) {
								JsonE.printStackTrace();
							}
						}
						SimpleLame.close();
						output=null;
						audioTime=0;
					}
				}
			}).start();
		}
	}

	/** Waits for the last worker to flush and answer, so that no two threads share the stream or encoder. */
	private void awaitWorker() {
		// Null before the first start, in which case there is nothing to wait for.
		if (worker != null) {
			try {
				worker.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the method then returns without the worker having
				// finished.
				Thread.currentThread().interrupt();
			}
		}
	}

	@UzJavascriptMethod							// 暂停当前录制
	public void jsmethod_pause(final UZModuleContext moduleContext) {
		final JSONObject err=new JSONObject();
		// Pausing is allowed only while recording; a paused or stopped recorder answers with msg
		// 0.
		if(State!=1){							// 判断是否正在录制
			try {
				err.put("msg", 0);			// 没有正在录制
				moduleContext.error(null, err, true);
			} catch (JSONException JsonE) {
				JsonE.printStackTrace();
			}
		}
		else{
			pauseContext=moduleContext;
			// Returns at once; the worker sees State 2 after its current pass and replies to
			// pauseContext.
			State=2;
		}
	}

	@UzJavascriptMethod							// 停止当前录制
	public void jsmethod_stop(UZModuleContext moduleContext) {
		final JSONObject err=new JSONObject();
		JSONObject ret=new JSONObject();
		if (State == 0) {						// 判断是否未在录制
			try {
				err.put("msg", 0);		// 没有正在录制
				moduleContext.error(null, err, true);
			} catch (JSONException JsonE) {
				JsonE.printStackTrace();
			}
		}
		else if(State==2){
			// The worker may still be flushing after the pause, so it must finish before the
			// stream is closed here.
			awaitWorker();
			boolean closed = true;
			try {
				output.close();
			} catch (IOException e) {
				closed = false;
				try {
					err.put("msg", 1);						// 无法关闭输出流，返回错误
					moduleContext.error(null, err, true);
				} catch (JSONException JsonE) {
					JsonE.printStackTrace();
				}
			}
			if (closed) {
				try {
					ret.put("current",audioTime/1000.0);
					ret.put("path",mp3Path);
					moduleContext.success(ret, true);
				} catch (JSONException JsonE) {
					JsonE.printStackTrace();
				}
			}
			SimpleLame.close();
			output=null;
			audioTime=0;
			// State returns to 0 only after the stream and encoder are released.
			State=0;
		}
		else {
			// The worker checks State on each loop pass and then replies to stopContext.
			stopContext=moduleContext;
			State = 0;								// 改变状态，刚好能被线程感知并推出
		}
	}

	@UzJavascriptMethod							// 查看当前录制时间
	public void jsmethod_getCurrent(UZModuleContext moduleContext) {
		JSONObject ret=new JSONObject();
		try {
			// Milliseconds are divided by 1000.0, so the value is fractional seconds.
			ret.put("current",audioTime/1000.0);		// 返回录制时间
			moduleContext.success(ret, true);
		} catch (JSONException JsonE) {
			JsonE.printStackTrace();
		}
	}

	@UzJavascriptMethod							// 查看当前录制状态
	public void jsmethod_getState(UZModuleContext moduleContext) {
		JSONObject ret=new JSONObject();
		try {
			// Returns 0 for stopped, 1 for recording or 2 for paused.
			ret.put("state",State);		// 返回录制状态
			moduleContext.success(ret, true);
		} catch (JSONException JsonE) {
			JsonE.printStackTrace();
		}
	}
}
