/*
 * Decodes a stream of encoded audio packets with MediaCodec and plays the resulting PCM through a
 * streaming AudioTrack, using a dedicated handler thread. Callers push packets with
 * addAudioPacket, which builds the decoder from the first packet and queues every accepted packet
 * in mDataList. The worker thread repeatedly takes the oldest packet, records its timestamp as the
 * playback clock and runs decodeAndOutput. The queue and the pause, flush and wait flags are
 * shared between the caller and the worker under the mObject lock, whose wait/notify wakes the
 * worker. addAudioConfig must come before the first packet because initDecode reads mCodecId, and
 * start builds the AudioTrack from the sample rate and channel count current at that moment.
 */
package com.privaria.VrPlayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AudioPlayer {
    static final int MP3_CODEC_ID = 0x00015001;  // MPEG audio
    static final int AAC_CODEC_ID = 0x00015002;  // MPEG-4 Advanced Audio Coding
    static final int PCM_S16LE_ID = 0x00010000;  // PCM signed 16-bit little-endian

    /**
     * Largest first-to-last PTS span of the queue that addAudioPacket tolerates; a larger span
     * makes it discard the whole queue.
     */
    private final int AUDIO_MAX_BUFFER_TIME = 500;
    private final int AUDIO_MIN_BUFFER_TIME = 1000;

	private String TAG = "Vpai_AudioPlayer";
	private String mMimeString = "audio/mp4a-latm";
	private MediaCodec mMediaCodec = null;
	private AudioTrack mAudioTrack = null;
	private HandlerThread mWorkThread = null;
	private AudioHandler  mAudioHandler = null;
	
	private ByteBuffer[] mCodecInputBuffers = null;
	private ByteBuffer[] mCodecOutputBuffers = null;
	private int mCurrentPosition = -1;
	private int mCurrentMediaPosition = -1;
    private long mAudioUpdateTime = -1;
	private int mStartPlaybackPosition = -1;

	private Object mObject = new Object();
	private int mCodecId = AAC_CODEC_ID;
	/**
	 * Defaults that addAudioConfig can overwrite, and that initDecode overwrites for AAC from the
	 * ADTS header.
	 */
	private int mSampleRate = 16000;
	private int mChannel = 2;
	/**
	 * Passed to AudioTrack as its encoding argument, where 2 equals
	 * AudioFormat.ENCODING_PCM_16BIT.
	 */
	private int mBitDepth = 2;
	private int mCodecInited = 0;

	private List<MediaPacket> mDataList = new ArrayList<MediaPacket>();

    /**
     * 1 while the worker waits on an empty queue, so addAudioPacket knows to notify it; it starts
     * at 1 so the first packet wakes the worker.
     */
    private int mWaitBuffer = 1;
    private int mPaused = 0;
    /**
     * Set by flush so that the worker thread, not the caller, flushes the codec before it queues
     * its next input.
     */
    private int mAudioFlush = 0;

	 private static final int MSG_AUDIO_DECODER_DECODE = 10000;
	 
     public int start() {
    	 int channelbit = 0;
    	 
    	 if (mChannel == 1)
    		 channelbit = AudioFormat.CHANNEL_OUT_MONO;
    	 else
    		 channelbit = AudioFormat.CHANNEL_OUT_STEREO;
    	 // Example: a minimum of 4096 bytes becomes 8192, or 40960 for MP3.
    	 int bufferSizeInBytes = AudioTrack.getMinBufferSize(mSampleRate, channelbit, mBitDepth);
    	 bufferSizeInBytes *= 2;
    	 if (mCodecId == MP3_CODEC_ID) {
    		 bufferSizeInBytes *= 5;
    	 }
    	 mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, channelbit, mBitDepth, bufferSizeInBytes, AudioTrack.MODE_STREAM);
    	 mAudioTrack.play();
    	 Log.d(TAG, "mSampleRate = " + mSampleRate + " mChannel =" + mChannel + " mbitdepht=" + mBitDepth);
    	 // Starts the decode loop; each handled message posts the next one.
    	 mAudioHandler.sendEmptyMessage(MSG_AUDIO_DECODER_DECODE);
    	 return 0;
     }
     
     public void flush() {
         synchronized (mObject) {
        	 mDataList.clear();
        	 mObject.notify();
          	 // mAudioFlush is set rather than flushing here, because the codec is only touched on
          	 // the worker thread.
          	 mAudioFlush = 1;
          	 mCurrentMediaPosition = -1;
          	 mStartPlaybackPosition = -1;
         }
     }
     
     public void pause()
     {
         synchronized (mObject) {
        	 if (mPaused == 0) {
        		 mPaused = 1;
         		mObject.notify();
        	 }
         }
     }
     
     public void resume()
     {
         synchronized (mObject) {
        	 if (mPaused == 1) {
        		 mPaused = 0;
         		mObject.notify();
        	 }
         }
     }

    public boolean isPlaying()
    {
        synchronized (mObject) {
            return mPaused == 0;
        }
    }
     /**
      * Estimates position as the PTS of the last dequeued packet plus the milliseconds since it
      * was dequeued. Example: PTS 2000 dequeued 150 ms ago gives 2150. While paused, it returns
      * the last estimate unchanged.
      */
     int getCurrentPosition() {
    	 if (mCurrentMediaPosition != -1) {
              if (mPaused == 1){
                return mCurrentPosition;
              }
              else{
                mCurrentPosition = (int) (mCurrentMediaPosition + (System.currentTimeMillis() - mAudioUpdateTime));
                return mCurrentPosition;
              }
    	 }
    	 
    	 return -1;
     }
 	/**
 	 * Difference between the PTS now playing and the first PTS queued since construction or the
 	 * last flush.
 	 */
 	int getPastDurationFromLastPlayback() {
 	 	Log.d(TAG, "mStartPlaybackPosition = "+
 	 		mStartPlaybackPosition + " mCurrentMediaPosition = " + mCurrentMediaPosition);
 		return mCurrentMediaPosition - mStartPlaybackPosition;
 	 }

	public int stop() {
		try {
			synchronized (mObject) {
                mPaused = 0;
				mDataList.clear();
				// Wakes a worker blocked on an empty queue before its loop is stopped.
				mObject.notify();

	    		// Removing the pending self-posted message and quitting the looper ends the decode
	    		// loop.
	    		mAudioHandler.removeMessages(MSG_AUDIO_DECODER_DECODE);
	    	
		    	mWorkThread.quit();

	    		if (mMediaCodec != null) {
	    			 mMediaCodec.stop();
	    			 mMediaCodec.release();
	    		}
	    	
	        	if (mAudioTrack != null) {
		        	mAudioTrack.stop();
		        	mAudioTrack.release();
		        	mAudioTrack = null;
	    		}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return 0;
	}
	
    public AudioPlayer() {
    	mWorkThread = new HandlerThread("AudioPlayer");
   		mWorkThread.start();
   		mAudioHandler = new AudioHandler(mWorkThread.getLooper());
    }
    
    // Handler for the audio decode thread.
    class AudioHandler extends Handler {
        public AudioHandler(Looper looper) {
        	super(looper);
        	 android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
	            case MSG_AUDIO_DECODER_DECODE:
	            	// Re-posted first, so the loop keeps running even when this pass returns early
	            	// on an empty queue.
	            	sendEmptyMessage(MSG_AUDIO_DECODER_DECODE);
	            	MediaPacket item;

	            	synchronized (mObject) {
                        // While paused, the worker polls every 10 ms instead of decoding, so
                        // queued packets stay untouched.
                        while (mPaused == 1) {
                            try {
                                mObject.wait(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    
	            	synchronized (mObject) {
		         		if (mDataList.isEmpty()) {
	                        try {
	                        	mWaitBuffer = 1;
	                        	// Blocks until addAudioPacket, flush or stop notifies; the return
	                        	// then lets the re-posted message retry from the top.
	                        	mObject.wait();
	                        } catch (InterruptedException e) {
	                        	e.printStackTrace();
                        	}
	                        return;
	                	}
	         		
	         		item = mDataList.get(0);
	         		// Together these anchor getCurrentPosition's clock to the moment this packet
	         		// starts decoding.
	         		mCurrentMediaPosition = item.mPTS;
                    mAudioUpdateTime = System.currentTimeMillis();
	         		mDataList.remove(0);
	         		// Removing the head keeps the queue in arrival order.
	         		mObject.notify();
	            	}
	         	
	                decodeAndOutput(item.mData);
	                break;
	                
	            default:
	                break;
            }
        }
     }
     
    public void decodeAndOutput(byte[] data) {
    	try {
    		synchronized (mObject) {
	        	if (mAudioFlush == 1) {
	        		// Runs before dequeuing input so the codec drops state from before the flush.
	        		mMediaCodec.flush();
		           	mAudioFlush = 0;
	        	}
         	}

            int inputIndex = 0;
            // A timeout of -1 blocks until an input buffer is free.
            inputIndex = mMediaCodec.dequeueInputBuffer(-1);
            if (inputIndex < 0) {
                Log.d(TAG, "failed to dequeueInputBuffer buffer");
            }
            else
            {
            	// skip the 7-byte ADTS header
            	int offset = 0;
            	// Bytes 0xFF 0xF1 are an ADTS sync word without CRC, whose header is 7 bytes; only
            	// the raw AAC frame after it is fed to the decoder.
            	if ((data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xF1) {
            		offset = 7;
            	}
            	mCodecInputBuffers[inputIndex].rewind();
            	mCodecInputBuffers[inputIndex].put(data, offset, data.length - offset);
            	// A presentation time of 0 is passed; playback timing comes from mPTS instead.
            	mMediaCodec.queueInputBuffer(inputIndex, 0, data.length - offset, 0, 0);
            	int outputIndex = 0;
            	MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            	// Output buffers are drained until none becomes ready within 5 ms.
            	while ((outputIndex = mMediaCodec.dequeueOutputBuffer(info, 5 * 1000)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            	AudioTrack track = mAudioTrack;
            	switch (outputIndex)
            	{
            		case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    	mCodecOutputBuffers = mMediaCodec.getOutputBuffers();
                    	break;
                        
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    	MediaFormat format = mMediaCodec.getOutputFormat();
                    	Log.d(TAG, "Output format has changed to " + format);
                    	if (track != null) {
                    		// Matches the track's playback rate to the sample rate the decoder
                    		// reports.
                    		track.setPlaybackRate(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                    	}
                    	break;
                    	
                    default:
                    	if (outputIndex >= 0) {
                    		// Copies info.size bytes of decoded PCM, then writes it to the track
                    		// in stream mode before handing the buffer back to the codec.
                    		byte[] out_data = new byte[info.size];
                    		mCodecOutputBuffers[outputIndex].get(out_data);
                        	mCodecOutputBuffers[outputIndex].clear();
                        	if (out_data.length > 0 && track != null) {
                        		track.write(out_data, 0, out_data.length);
                        	}
                        	mMediaCodec.releaseOutputBuffer(outputIndex, false);
                        }
                    	break;
                }
            	}
            }
    	} catch (IllegalStateException e) {
    		e.printStackTrace();
    	} catch (ArrayIndexOutOfBoundsException e) {
    		e.printStackTrace();
     	} catch (BufferOverflowException e) {
     		e.printStackTrace();
     	}
    }

    /**
     * Parses comma-separated key:value pairs, matching keys by substring. Example:
     * "codec_id:86018,samplerate:44100,channel:2" sets AAC (0x00015002 in decimal), 44100 Hz and
     * stereo. A value that is not a decimal integer makes Integer.parseInt throw
     * NumberFormatException.
     */
    public void addAudioConfig(byte[] config) {
    	String info = new String(config);
    	String[] infos = info.split(",");
    	for (int i = 0; i < infos.length; i++) {
    		String[] kv = infos[i].split(":");
    		int index = kv[0].indexOf("codec_id");
   			if (index != -1) {
   				mCodecId = Integer.parseInt(kv[1]);
   			}
   			
   			index = kv[0].indexOf("samplerate");
   			if (index != -1) {
   				mSampleRate = Integer.parseInt(kv[1]);
   			}
   			
   			index = kv[0].indexOf("channel");
   			if (index != -1) {
   				mChannel = Integer.parseInt(kv[1]);
   				if (mChannel == 1)
   					;
   				else
   					;
   			}
   			
   			index = kv[0].indexOf("bit");
   			if (index != -1) {
   			}
    	}

    	Log.d(TAG, "Create Audio Track mSampleRate = " + mSampleRate + 
     		" mChannel = " + mChannel + " bit = " + mBitDepth);
    }

    /**
     * Returns the PTS span of the queue, or 0 when it is empty.
     */
    public int getBufferDuration() {
    	MediaPacket first, last;
    	int duration = 0;
    	synchronized (mObject) {
    		if (mDataList.size() != 0) {
    			first = mDataList.get(0);
    			last  = mDataList.get(mDataList.size() - 1);
    			duration = last.mPTS - first.mPTS;
    		}
    	}
    	return duration;
    }
    
    public void addAudioPacket(byte[] data, int pts) {
    	// Until initDecode succeeds, each packet is dropped, and initialisation is retried on the
    	// next one.
    	if (mCodecInited == 0) {
    		if (initDecode(data) == -1) {
    			return;
    		}
    		mCodecInited = 1;
    	}
 
    	synchronized (mObject) {
	   		MediaPacket item = new MediaPacket(data, pts);
	   		if (mStartPlaybackPosition == -1) {
	   			mStartPlaybackPosition = pts;
	   		}
	   		mDataList.add(item);
    	}

    	// Example: queued PTS 1000 through 1600 spans 600, which is over 500, so every queued
    	// packet, including this one, is discarded.
    	if (getBufferDuration() > AUDIO_MAX_BUFFER_TIME) {
    		Log.d(TAG, "Drop Audio Packet");	
        	synchronized (mObject) {
        		mDataList.clear();	    	
        	}
    	}
    	else
    	{
    		synchronized (mObject) {
    			if (mWaitBuffer == 1) {
    				mWaitBuffer = 0;
	    			mObject.notify();
    			}
    		}
    	}
    }
    
	/**
	 * Chooses the MIME type from mCodecId and creates, configures and starts the decoder. It
	 * returns 0 on success or -1 on any rejected header or codec failure.
	 */
	private int initDecode(byte[] data) {
    	byte[] CSD = null;
    	if (mCodecId == AAC_CODEC_ID) {
    		if (data == null || data.length < 4) {
    			Log.e(TAG, "ADTS header too short");
    			return -1;
    		}
    		if ((data[0] & 0xFF) != 0xFF || (data[1] & 0xFF) != 0xF1) {
    			Log.e(TAG, "Only Support ADTS AAC now " + data[0] + " " + data[1]);
    			return -1;
    		}
    		
    		// build the AudioSpecificConfig (csd-0) from the ADTS header
    		mMimeString = "audio/mp4a-latm";
    		// Builds the two-byte AudioSpecificConfig from ADTS fields. Example: data[2]=0x50 and
    		// data[3]=0x80 give profile 1, frequency index 4 and channel configuration 2. That
    		// yields object type 2 and CSD bytes 0x12 0x10, which means 44100 Hz stereo.
    		CSD = new byte[2];
    		int profile = (data[2] >> 6) & 0x3;
    		int sampling_frequency_index = (data[2] >> 2) & 0xF;
    		int channel_configuration = ((data[2] & 0x01) << 2) | ((data[3] >> 6) & 0x3);
    		int audio_object_type = profile + 1;
    		int aCCSD = (audio_object_type & 0x1F) << 3;
    		aCCSD += (sampling_frequency_index >> 1) & 0x7;
    		CSD[0] = (byte)aCCSD;
    		aCCSD = ((sampling_frequency_index & 0x1) << 7);
    		aCCSD += (channel_configuration & 0xF) << 3;
    		CSD[1] = (byte)aCCSD;
    		
    		int[] sampling_frequency_array = {96000, 88200, 64000, 48000, 44100,32000, 24000, 22050, 
    				                          16000, 12000, 11025, 8000, 7350};
    		int[] channel_array = {0, 1, 2};
    		// Rejects frequency indexes of 13 or more and channel configurations above 2.
    		if (sampling_frequency_index >= sampling_frequency_array.length
    				|| channel_configuration >= channel_array.length) {
    			Log.e(TAG, "Unsupported ADTS header sampling index = " + sampling_frequency_index
    					+ " channel = " + channel_configuration);
    			return -1;
    		}
    		mSampleRate = sampling_frequency_array[sampling_frequency_index];
    		mChannel = channel_array[channel_configuration];
       	} else if (mCodecId == MP3_CODEC_ID) { 
       		mMimeString = "audio/mpeg";    		
       	} else if (mCodecId == PCM_S16LE_ID) {
       		mMimeString = "audio/raw";
       	} else {
             Log.e(TAG, "Audio Codec ID Error = " + mCodecId);
             return -1;
        } 
    	
    	 try {
    		 mMediaCodec = MediaCodec.createDecoderByType(mMimeString);
         } catch (Exception e) {
             Log.e(TAG, "createDecoderByType:" + mMimeString + " Failed", e);
             return -1;
         }
	    	
        Log.d(TAG, "mSampleRate = " + mSampleRate + " mChanel = " + mChannel);
       	MediaFormat format =
                MediaFormat.createAudioFormat(mMimeString, mSampleRate, mChannel);
       	
        // Only AAC carries csd-0; MP3 and raw PCM are configured from the sample rate and channel
        // count alone.
        if (CSD != null) {
        	format.setByteBuffer("csd-0", ByteBuffer.wrap(CSD));
        }
        
        try {
            mMediaCodec.configure(format, null, null, 0);
            mMediaCodec.start();
            mCodecInputBuffers = mMediaCodec.getInputBuffers();
            mCodecOutputBuffers = mMediaCodec.getOutputBuffers();
        } catch (Exception e) {
        	e.printStackTrace();
        	mMediaCodec.release();
        	mMediaCodec = null;
        	return -1;
        }
        
        return 0;
    }
}
