/*
 * Runs one TCP session with a remote server on its own thread. run connects, exchanges a handshake
 * of marker bytes, syncs an index file into app storage and passes it to JNI, then loops reading
 * one-byte opcodes and their payloads until the stream ends. Incoming data becomes Message objects
 * for up to six Handlers: mainHandler gets handshake results and most status updates, and the five
 * numbered handlers get particular list replies when they are set. Outgoing commands go through
 * the synchronized send methods, and the request methods call them on short-lived threads. The
 * streams exist only once run has connected, so sends must come after that.
 */
package app.karaoke;

import android.os.Handler;
import android.os.Message;

import com.elverio.remotepc.JNI;
import com.elverio.remotepc.ThisApplication;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class RemoteConnection extends Thread
{

	private InetAddress address;
	private int port;
	private Socket socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	private DataInputStream dataInput;
	private DataOutputStream dataOutput;
	private Handler mainHandler;
	private Handler firstHandler;
	private Handler secondHandler;
	private Handler thirdHandler;
	private Handler fourthHandler;
	private Handler fifthHandler;
	/**
	 * Guards swaps of the numbered handlers and mainHandler against the disconnect routing, which
	 * reads them all under the same lock.
	 */
	private final Object lock = new Object();
	/**
	 * Set by disconnect's thread or on end of stream. Once true, the send methods write nothing
	 * and the read loop exits.
	 */
	private boolean closed = false;

	/**
	 * Updated from opcode 31, and decides which toggle byte requestPlayPause sends.
	 */
	private boolean playing;
	/**
	 * Set from the mode byte of the handshake. While true, loss of connection is not reported to
	 * firstHandler. It is cleared after each such report.
	 */
	private boolean youtubeMode;

	public RemoteConnection(InetAddress ipAddress, int port, Handler handler)
	{
		this.address = ipAddress;
		this.port = port;
		this.mainHandler = handler;

		this.setPriority(Thread.MAX_PRIORITY);
	}

	// Sends the close request to the server and closes the socket
	public void disconnect()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				// mainHandler is cleared first, so the read loop and the error path stop posting.
				// closed is set only after the socket closes, because sendByte would otherwise
				// drop the close byte.
				mainHandler = null;
				try
				{
					sendByte((byte) 15);
					if (socket != null && !socket.isClosed())
						socket.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				closed = true;
			}
		}).start();
	}

	public void requestNext()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Runs off the caller's thread because socket writes can block, and any
					// IOException is only logged.
					sendByte((byte) 7);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void requestPlayPause()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Sends 5 when the last opcode 31 said playing and 4 otherwise, so the byte
					// follows the server's latest reported state rather than a local toggle.
					if (playing)
						sendByte((byte) 5);
					else
						sendByte((byte) 4);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void setMainHandler(Handler handler)
	{
		// Each handler setter takes the lock, so a screen can attach or detach its handler while
		// the read thread is routing a disconnect.
		synchronized (lock)
		{
			this.mainHandler = handler;
		}
	}

	public void setFourthHandler(Handler h)
	{
		synchronized (lock)
		{
			this.fourthHandler = h;
		}
	}

	public void setSecondHandler(Handler h)
	{
		synchronized (lock)
		{
			this.secondHandler = h;
		}
	}

	public void setFifthHandler(Handler h)
	{
		synchronized (lock)
		{
			this.fifthHandler = h;
		}
	}

	public void setThirdHandler(Handler h)
	{
		synchronized (lock)
		{
			this.thirdHandler = h;
		}
	}

	public void setFirstHandler(Handler h)
	{
		synchronized (lock)
		{
			this.firstHandler = h;
		}
	}

	/**
	 * Synchronized on the instance rather than on lock, so the request threads never interleave
	 * their bytes.
	 */
	public synchronized void sendByte(byte value) throws IOException
	{
		if (closed)
			return;
		outputStream.write(value);
		outputStream.flush();
	}

	/**
	 * Writes through the DataOutputStream that wraps the same socket stream as sendByte, so both
	 * keep call order on the wire.
	 */
	public synchronized void sendBytes(byte[] array) throws IOException
	{
		if (closed)
			return;
		dataOutput.write(array);
		dataOutput.flush();
	}

	/**
	 * DataOutputStream writes the int as four big-endian bytes.
	 */
	public synchronized void sendInt(int value) throws IOException
	{
		if (closed)
			return;

		dataOutput.writeInt(value);
		dataOutput.flush();
	}

	@Override
	public void run()
	{
		try
		{
			socket = new Socket();
			// Fails with an exception after 5000 ms without a connection, and the catch block at
			// the end reports it like a lost connection.
			socket.connect(new InetSocketAddress(address, port), 5000);
			socket.setReuseAddress(true);
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
			dataInput = new DataInputStream(inputStream);
			dataOutput = new DataOutputStream(outputStream);

			// Handshake of nine bytes: eight marker characters followed by 23.
			outputStream.write('=');
			outputStream.write('G');
			outputStream.write('L');
			outputStream.write('6');
			outputStream.write('<');
			outputStream.write(' ');
			outputStream.write('T');
			outputStream.write('V');
			outputStream.write(23);
			outputStream.flush();

			Message msg;
			// Polls every 100 ms until at least 4 bytes are buffered. There is no timeout, so a
			// silent server keeps this thread waiting here.
			while (dataInput.available() < 4)
				Thread.sleep(100);

			// The reply walks the same markers in order. Each recognized marker is followed by a
			// byte posted to mainHandler as arg1, with what 23, 35, 38, 40, 42 and 43. The first
			// byte that is not the expected marker ends the chain with nothing further read.
			// Example: a reply of '=', 1, 'G', 0, 'X' posts 23 with 1 and 35 with 0, then stops at
			// 'X'.
			byte bb = (byte) dataInput.read();
			if (bb == '=')
			{
				byte youtube = dataInput.readByte();
				if (mainHandler != null)
				{
					msg = mainHandler.obtainMessage(23, youtube, 0);
					msg.sendToTarget();
				}

				byte b = (byte) dataInput.read();
				if (b == 'G')
				{
					byte soundCloud = dataInput.readByte();
					if (mainHandler != null)
					{
						msg = mainHandler.obtainMessage(35, soundCloud, 0);
						msg.sendToTarget();
					}

					b = (byte) dataInput.read();
					if (b == 'L')
					{
						byte iconCycle = dataInput.readByte();
						if (mainHandler != null)
						{
							msg = mainHandler.obtainMessage(38, iconCycle, 0);
							msg.sendToTarget();
						}

						b = (byte) dataInput.read();
						if (b == '6')
						{
							byte records = dataInput.readByte();
							if (mainHandler != null)
							{
								msg = mainHandler.obtainMessage(40, records, 0);
								msg.sendToTarget();
							}

							b = (byte) dataInput.read();
							if (b == '<')
							{
								byte download = dataInput.readByte();
								if (mainHandler != null)
								{
									msg = mainHandler.obtainMessage(42, download, 0);
									msg.sendToTarget();
								}

								b = (byte) dataInput.read();
								if (b == ' ')
								{
									byte musicPro = dataInput.readByte();
									if (mainHandler != null)
									{
										msg = mainHandler.obtainMessage(43, musicPro, 0);
										msg.sendToTarget();
									}

									b = (byte) dataInput.read();
									if (b == 'T')
									{
										byte passcodeRequired = dataInput.readByte();
										// Only the 'T' marker carries an extra int, which travels
										// as arg2 of message 46 beside the byte in arg1.
										int passcode = dataInput.readInt();
										if (mainHandler != null)
										{
											msg = mainHandler.obtainMessage(46, passcodeRequired, passcode);
											msg.sendToTarget();
										}

										b = (byte) dataInput.read();
										if (b == 'V')
										{
											int mode = dataInput.readByte();
											youtubeMode = mode == 1;
											if (mainHandler != null)
											{
												msg = mainHandler.obtainMessage(47, mode, 0);
												msg.sendToTarget();
											}

											// Discards the one byte that follows the mode value.
											dataInput.read();
										}
									}
								}
							}
						}
					}
				}
			} else if (bb == 'G')
			{
				// A reply that starts with 'G' carries only this value, then one more byte that is
				// skipped.
				byte soundCloud = dataInput.readByte();
				if (mainHandler != null)
				{
					msg = mainHandler.obtainMessage(35, soundCloud, 0);
					msg.sendToTarget();
				}
				dataInput.read();
			}

			int trackCount = dataInput.readInt();
			String indexPath = KaraokeUtils.getStorageDir(ThisApplication.getAppContext()).getAbsolutePath() + "/com.elverio/data.idx";
			File indexFile = new File(indexPath);
			int bytes = 0;
			// A missing file leaves bytes at 0, which always forces the download branch below.
			if (indexFile.exists())
				bytes = (int) indexFile.length();
			int version = 0;
			// The cached index file is reused only for values in these ranges
			if (!((trackCount > 221 && trackCount < 600 || trackCount > 610 && trackCount < 700 || trackCount > 700 && trackCount < 800) && bytes > 0))
			{
				ThisApplication.indexCached = false;
				// Asks for the whole file, skips one reply byte, then reads its size and version
				// as two ints.
				outputStream.write(1);
				outputStream.flush();
				while (dataInput.available() < 4)
					Thread.sleep(100);
				dataInput.read();
				bytes = dataInput.readInt();
				version = dataInput.readInt();
				int length = 64000;
				int loop = 0;
				byte[] buffer = new byte[length];
				OutputStream writer = new FileOutputStream(indexPath);
				try
				{
					while (loop < bytes)
					{
						// Reads at most the bytes still owed, so nothing after the file is
						// consumed. Example for 150000 bytes when reads return full chunks: 64000,
						// 64000, then a read capped at 22000.
						int readlen = loop + length > bytes ? dataInput.read(buffer, 0, bytes - loop) : dataInput.read(buffer);
						writer.write(buffer, 0, readlen);
						loop += readlen;
					}
					writer.flush();
				} finally
				{
					writer.close();
				}
			} else
			{
				ThisApplication.indexCached = true;
				// Offers the local file size. A reply byte of 40 keeps the local file and only the
				// version is taken. Any other byte is followed by a new size, version and file
				// body, copied the same way as in the download branch.
				dataOutput.write(40);
				dataOutput.writeInt(bytes);
				dataOutput.flush();

				while (dataInput.available() < 4)
					Thread.sleep(100);
				if ((byte) dataInput.read() == 40)
				{
					dataInput.readInt();
					version = dataInput.readInt();
				} else
				{
					bytes = dataInput.readInt();
					version = dataInput.readInt();
					int length = 64000;
					int loop = 0;
					byte[] buffer = new byte[length];
					OutputStream os = new FileOutputStream(indexPath);
					try
					{
						while (loop < bytes)
						{
							int readlen = loop + length > bytes ? dataInput.read(buffer, 0, bytes - loop) : dataInput.read(buffer);
							os.write(buffer, 0, readlen);
							loop += readlen;
						}
						os.flush();
					} finally
					{
						os.close();
					}
				}
			}

			// Runs on every connection before initData, on both the cached and the downloaded
			// path.
			JNI.getInstance().releaseData();

			String lyricsPath = KaraokeUtils.getStorageDir(ThisApplication.getAppContext()).getAbsolutePath() + "/com.elverio/lyrics.txt";
			String listPath = KaraokeUtils.getStorageDir(ThisApplication.getAppContext()).getAbsolutePath() + "/com.elverio/favorite.txt";
			// File.length gives 0 when the lyrics file does not exist, so initData then receives a
			// size of 0.
			int listSize = (int) new File(lyricsPath).length();

			JNI.getInstance().initData(version, indexPath, bytes, lyricsPath, listSize, listPath);

			// The favourites arrive as a length-prefixed, tab-separated list and are posted as a
			// String array with what 5. A length of 0 or less posts null instead.
			int listLength = dataInput.readInt();
			if (listLength > 0)
			{
				byte[] listBuffer = new byte[listLength];
				dataInput.readFully(listBuffer);
				String favorites = new String(listBuffer);
				String[] favoriteIds = favorites.split("\t");
				if (mainHandler != null)
				{
					msg = mainHandler.obtainMessage(5, favoriteIds);
					msg.sendToTarget();
				}
			} else
			{
				if (mainHandler != null)
				{
					msg = mainHandler.obtainMessage(5, null);
					msg.sendToTarget();
				}
			}

			// The karaoke value, and the microphone value below, are forwarded as what 7 and 8
			// only when they are 0 or 1. Other values are read and dropped, which keeps the stream
			// aligned.
			int karaoke = dataInput.readInt();
			if (karaoke == 0 || karaoke == 1)
			{
				mainHandler.obtainMessage(7, karaoke, 0).sendToTarget();
			}

			int microphone = dataInput.readInt();
			if (microphone == 0 || microphone == 1)
			{
				mainHandler.obtainMessage(8, microphone, 0).sendToTarget();
			}

			mainHandler.obtainMessage(1).sendToTarget(); // connection

			// A scratch buffer shared by every length-prefixed payload read in the loop.
			byte[] buf = new byte[8912];
			while (!closed)
			{
				// Sleeps before each blocking read, so the loop never checks closed more often
				// than every 200 ms.
				Thread.sleep(200);
				int value = dataInput.read();
				if (mainHandler != null)
				{
					// Ends the loop only while mainHandler is set. disconnect clears it first, so
					// a requested close leaves the loop through closed instead.
					if (value == -1)
					{
						closed = true;
						if (ThisApplication.isTablet)
						{
							msg = mainHandler.obtainMessage(3);
							msg.sendToTarget();
						} else
						{
							// On phones, exactly one numbered handler gets the loss message: the
							// first one set, in order, with firstHandler skipped while the mode
							// flag is on. mainHandler also gets the same message one second later.
							synchronized (lock)
							{
								if (firstHandler != null && !youtubeMode)
								{
									msg = firstHandler.obtainMessage(3);
									msg.sendToTarget();
								} else if (secondHandler != null)
								{
									msg = secondHandler.obtainMessage(3);
									msg.sendToTarget();
								} else if (thirdHandler != null)
								{
									msg = thirdHandler.obtainMessage(3);
									msg.sendToTarget();
								} else if (fourthHandler != null)
								{
									msg = fourthHandler.obtainMessage(3);
									msg.sendToTarget();
								} else if (fifthHandler != null)
								{
									msg = fifthHandler.obtainMessage(3);
									msg.sendToTarget();
								}
							}
							mainHandler.sendMessageDelayed(mainHandler.obtainMessage(3), 1000);
							youtubeMode = false;
						}
						break;
					}
				}
				// A byte of 0 is read and ignored. Each opcode block reads exactly its payload so
				// the next read lands on an opcode. The opcode values are all distinct, so at most
				// one block runs. An unknown opcode consumes nothing more.
				if (value > 0)
				{
					// Dispatch the server message by its opcode
					byte op = (byte) value;
					if (op == 14)
					{
						// The queue arrives as a length-prefixed text of space-separated ids and
						// is posted as an int array with what 4, or as null when empty. Example:
						// "12 7 30" becomes {12, 7, 30}.
						int queueLength = dataInput.readInt();
						String line = "";
						if (queueLength > 0)
						{
							byte[] bs = new byte[queueLength];
							dataInput.readFully(bs);
							line = new String(bs);

							if (!KaraokeUtils.isEmpty(line))
							{
								String[] queueIds = line.split(" ");
								int[] content = new int[queueIds.length];
								for (int i = 0; i < queueIds.length; i++)
								{
									// A token that is not an integer throws NumberFormatException,
									// which ends the session through the catch block below.
									content[i] = Integer.parseInt(queueIds[i]);
								}

								if (content.length > 0)
								{
									if (mainHandler != null)
									{
										msg = mainHandler.obtainMessage(4, content);
										msg.sendToTarget();
									}
								} else
								{
									if (mainHandler != null)
									{
										msg = mainHandler.obtainMessage(4, null);
										msg.sendToTarget();
									}
								}
							} else
							{
								if (mainHandler != null)
								{
									msg = mainHandler.obtainMessage(4, null);
									msg.sendToTarget();
								}
							}

						} else
						{
							if (mainHandler != null)
							{
								msg = mainHandler.obtainMessage(4, null);
								msg.sendToTarget();
							}
						}
					}

					if (op == 'W')
					{
						// Carries a version int and a length-prefixed text. Non-empty text is
						// posted with what 49 and the version in arg1. An empty payload posts
						// nothing.
						int suggestionVersion = dataInput.readInt();
						int len = dataInput.readInt();
						if (len > 0)
						{
							byte[] scriptBytes = new byte[len];
							dataInput.readFully(scriptBytes);
							String script = new String(scriptBytes);
							if (!KaraokeUtils.isEmpty(script))
							{
								if (firstHandler != null)
								{
									msg = firstHandler.obtainMessage(49, suggestionVersion, 0, script);
									msg.sendToTarget();
								} else if (mainHandler != null)
								{
									msg = mainHandler.obtainMessage(49, suggestionVersion, 0, script);
									msg.sendToTarget();
								}
							}
						}
					}

					// KARAOKE status
					if (op == 8)
					{
						// A single byte, filtered to 0 or 1 like the karaoke value read after the
						// handshake.
						int karaokeStatus = dataInput.readByte();
						if (karaokeStatus == 0 || karaokeStatus == 1)
						{
							mainHandler.obtainMessage(7, karaokeStatus, 0).sendToTarget();
						}
					}

					if (op == 9)
					{
						int trackIndex = dataInput.readInt();
						// readByte is signed, so a byte value above 127 arrives here as a negative
						// arg2.
						int percentage = dataInput.readByte();
						mainHandler.obtainMessage(6, trackIndex, percentage).sendToTarget();
					}

					// Microphone status
					if (op == 19)
					{
						int mic = dataInput.readByte();
						if (mic == 0 || mic == 1)
						{
							mainHandler.obtainMessage(8, mic, 0).sendToTarget();
						}
					}

					if (op == 23)
					{
						// Only positive values are forwarded, for this tone value and for the
						// picture value of opcode 27.
						int tone = dataInput.readInt();
						if (tone > 0)
						{
							mainHandler.obtainMessage(12, tone, 0).sendToTarget();
						}
					}

					if (op == 27)
					{
						int picture = dataInput.readInt();
						if (picture > 0)
						{
							mainHandler.obtainMessage(13, picture, 0).sendToTarget();
						}
					}

					// Play status
					if (op == 31)
					{
						// Besides the message, this keeps playing current for requestPlayPause.
						int playState = dataInput.readByte();
						playing = playState == 1;
						mainHandler.obtainMessage(14, playState, 0).sendToTarget();
					}

					if (op == 38)
					{
						int songId = dataInput.readInt();
						mainHandler.obtainMessage(15, songId, 0).sendToTarget();
					}

					if (op == 39)
					{
						int language = dataInput.readByte();
						mainHandler.obtainMessage(16, language, 0).sendToTarget();
					}

					if (op == 64)
					{
						// A length-prefixed UTF-8 line that becomes one SongEntry with what 24, or
						// null when the length is 0. The chunk loop copies through buf. Example
						// for 20000 bytes: reads of 8912 and 8912, then one capped at 2176.
						int bytes_ = dataInput.readInt();
						Message message;
						if (bytes_ > 0)
						{
							int readLen = 0;
							byte[] byteList = new byte[bytes_];
							while (readLen < bytes_)
							{
								int curLen = readLen + buf.length > bytes_ ? dataInput.read(buf, 0, bytes_ - readLen) : dataInput.read(buf);
								System.arraycopy(buf, 0, byteList, readLen, curLen);
								readLen += curLen;
							}

							String data = new String(byteList, "UTF-8");
							SongEntry item = new SongEntry(data);
							message = mainHandler.obtainMessage(24, item);
						} else
						{
							message = mainHandler.obtainMessage(24, null);
						}
						message.sendToTarget();
					}

					if (op == 63)
					{
						int bytes_ = dataInput.readInt();
						Message message;
						if (bytes_ > 0)
						{
							int readLen = 0;
							byte[] byteList = new byte[bytes_];
							while (readLen < bytes_)
							{
								int curLen = readLen + buf.length > bytes_ ? dataInput.read(buf, 0, bytes_ - readLen) : dataInput.read(buf);
								System.arraycopy(buf, 0, byteList, readLen, curLen);
								readLen += curLen;
							}

							String data = new String(byteList, "UTF-8");
							if (!KaraokeUtils.isEmpty(data))
							{
								// Each trimmed line becomes a SongEntry. A line with too few
								// fields or a bad id throws, and the catch block then treats it as
								// a lost connection.
								String[] lineList = KaraokeUtils.splitTrimmed(data, '\n');
								SongEntry[] songItems = new SongEntry[lineList.length];
								for (int i = 0; i < lineList.length; i++)
								{
									SongEntry songItem = new SongEntry(lineList[i]);
									songItems[i] = songItem;
								}

								if (songItems.length > 0)
								{
									if (mainHandler != null)
									{
										message = mainHandler.obtainMessage(25, songItems);
										message.sendToTarget();
									}
								} else
								{
									if (mainHandler != null)
									{
										message = mainHandler.obtainMessage(25, null);
										message.sendToTarget();
									}
								}
							} else
							{
								if (mainHandler != null)
								{
									message = mainHandler.obtainMessage(25, null);
									message.sendToTarget();
								}
							}

						} else
						{
							if (mainHandler != null)
							{
								message = mainHandler.obtainMessage(25, null);
								message.sendToTarget();
							}
						}
					}

					if (op == '>')
					{
						int bytes_ = dataInput.readInt();

						Message message;
						if (bytes_ > 0)
						{
							int readLen = 0;
							byte[] byteList = new byte[bytes_];
							while (readLen < bytes_)
							{
								int curLen = readLen + buf.length > bytes_ ? dataInput.read(buf, 0, bytes_ - readLen) : dataInput.read(buf);
								System.arraycopy(buf, 0, byteList, readLen, curLen);
								readLen += curLen;
							}

							String data = new String(byteList, "UTF-8");

							String[] lineList = KaraokeUtils.splitTrimmed(data, '\n');
							SongEntry[] songItems = new SongEntry[lineList.length];
							for (int i = 0; i < lineList.length; i++)
							{
								SongEntry songItem = new SongEntry(lineList[i]);
								songItems[i] = songItem;
							}
							// List replies with '>' go to firstHandler when set and otherwise to
							// mainHandler, with what 26. The '!' block below does the same with
							// secondHandler and what 44.
							if (firstHandler != null)
							{
								message = firstHandler.obtainMessage(26, songItems);
							} else
							{
								message = mainHandler.obtainMessage(26, songItems);
							}
						} else
						{
							if (firstHandler != null)
							{
								message = firstHandler.obtainMessage(26, null);
							} else
								message = mainHandler.obtainMessage(26, null);
						}
						message.sendToTarget();
					}

					if (op == '!')
					{
						int bytes_ = dataInput.readInt();

						Message message;
						if (bytes_ > 0)
						{
							int readLen = 0;
							byte[] byteList = new byte[bytes_];
							while (readLen < bytes_)
							{
								int curLen = readLen + buf.length > bytes_ ? dataInput.read(buf, 0, bytes_ - readLen) : dataInput.read(buf);
								System.arraycopy(buf, 0, byteList, readLen, curLen);
								readLen += curLen;
							}

							String data = new String(byteList, "UTF-8");

							String[] lineList = KaraokeUtils.splitTrimmed(data, '\n');
							SongEntry[] songItems = new SongEntry[lineList.length];
							for (int i = 0; i < lineList.length; i++)
							{
								SongEntry songItem = new SongEntry(lineList[i]);
								songItems[i] = songItem;
							}
							if (secondHandler != null)
							{
								message = secondHandler.obtainMessage(44, songItems);
							} else
							{
								message = mainHandler.obtainMessage(44, songItems);
							}
						} else
						{
							if (secondHandler != null)
							{
								message = secondHandler.obtainMessage(44, null);
							} else
								message = mainHandler.obtainMessage(44, null);
						}
						message.sendToTarget();
					}

					if (op == 'H')
					{
						int bytes_ = dataInput.readInt();

						Message message;
						if (bytes_ > 0)
						{
							int readLen = 0;
							byte[] byteList = new byte[bytes_];
							while (readLen < bytes_)
							{
								int curLen = readLen + buf.length > bytes_ ? dataInput.read(buf, 0, bytes_ - readLen) : dataInput.read(buf);
								System.arraycopy(buf, 0, byteList, readLen, curLen);
								readLen += curLen;
							}

							String data = new String(byteList, "UTF-8");

							String[] lineList = KaraokeUtils.splitTrimmed(data, '\n');
							SongEntry[] songItems = new SongEntry[lineList.length];
							for (int i = 0; i < lineList.length; i++)
							{
								SongEntry songItem = new SongEntry(lineList[i]);
								songItems[i] = songItem;
							}
							// With no thirdHandler the list is read and dropped, so the stream
							// stays aligned. The 'M' and '2' blocks below behave the same way for
							// fourthHandler (what 39) and fifthHandler (what 41).
							if (thirdHandler != null)
							{
								message = thirdHandler.obtainMessage(36, songItems);
								message.sendToTarget();
							}
						} else
						{
							if (thirdHandler != null)
							{
								message = thirdHandler.obtainMessage(36, null);
								message.sendToTarget();
							}
						}
					}

					if (op == 'M')
					{
						int bytes_ = dataInput.readInt();

						Message message;
						if (bytes_ > 0)
						{
							int readLen = 0;
							byte[] byteList = new byte[bytes_];
							while (readLen < bytes_)
							{
								int curLen = readLen + buf.length > bytes_ ? dataInput.read(buf, 0, bytes_ - readLen) : dataInput.read(buf);
								System.arraycopy(buf, 0, byteList, readLen, curLen);
								readLen += curLen;
							}

							String data = new String(byteList, "UTF-8");

							String[] lineList = KaraokeUtils.splitTrimmed(data, '\n');
							SongEntry[] songItems = new SongEntry[lineList.length];
							for (int i = 0; i < lineList.length; i++)
							{
								SongEntry songItem = new SongEntry(lineList[i]);
								songItems[i] = songItem;
							}
							if (fourthHandler != null)
							{
								message = fourthHandler.obtainMessage(39, songItems);
								message.sendToTarget();
							}
						} else
						{
							if (fourthHandler != null)
							{
								message = fourthHandler.obtainMessage(39, null);
								message.sendToTarget();
							}
						}
					}

					// Two ints, position then duration, go out as arg1 and arg2 of what 32.
					if (op == '4')
					{
						int position = dataInput.readInt();
						int duration = dataInput.readInt();
						mainHandler.obtainMessage(32, position, duration).sendToTarget();
					}

					if (op == '2')
					{
						int bytes_ = dataInput.readInt();

						Message message;
						if (bytes_ > 0)
						{
							int readLen = 0;
							byte[] byteList = new byte[bytes_];
							while (readLen < bytes_)
							{
								int curLen = readLen + buf.length > bytes_ ? dataInput.read(buf, 0, bytes_ - readLen) : dataInput.read(buf);
								System.arraycopy(buf, 0, byteList, readLen, curLen);
								readLen += curLen;
							}

							String data = new String(byteList, "UTF-8");
							String[] lineList = KaraokeUtils.splitTrimmed(data, '\n');
							SongEntry[] songItems = new SongEntry[lineList.length];
							for (int i = 0; i < lineList.length; i++)
							{
								SongEntry songItem = new SongEntry(lineList[i]);
								songItems[i] = songItem;
							}

							if (fifthHandler != null)
							{
								message = fifthHandler.obtainMessage(41, songItems);
								message.sendToTarget();
							}
						} else
						{
							if (fifthHandler != null)
							{
								message = fifthHandler.obtainMessage(41, null);
								message.sendToTarget();
							}
						}
					}

					// Two ints, percent then downloadId, go out as arg1 and arg2 of what 58, to
					// firstHandler when set and otherwise to mainHandler.
					if (op == ':')
					{
						int percent = dataInput.readInt();
						int downloadId = dataInput.readInt();
						Message msgSeekTo;
						if (firstHandler != null)
							msgSeekTo = firstHandler.obtainMessage(58, percent, downloadId);
						else
							msgSeekTo = mainHandler.obtainMessage(58, percent, downloadId);
						msgSeekTo.sendToTarget();
					}

					// Same layout as the 'T' handshake entry, so a passcode change during the
					// session reaches mainHandler as what 46.
					if (op == 'T')
					{
						int passcodeRequired = dataInput.readByte();
						int passcode = dataInput.readInt();
						if (mainHandler != null)
						{
							mainHandler.obtainMessage(46, passcodeRequired, passcode).sendToTarget();
						}
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			// Any exception from connecting, reading or parsing is reported through the same
			// routing as end of stream. The report is skipped once disconnect has cleared
			// mainHandler.
			if (mainHandler != null)
			{
				Message msg;
				if (ThisApplication.isTablet)
				{
					msg = mainHandler.obtainMessage(3);
					msg.sendToTarget();
				} else
				{
					synchronized (lock)
					{
						if (firstHandler != null && !youtubeMode)
						{
							msg = firstHandler.obtainMessage(3);
							msg.sendToTarget();
						} else if (secondHandler != null)
						{
							msg = secondHandler.obtainMessage(3);
							msg.sendToTarget();
						} else if (thirdHandler != null)
						{
							msg = thirdHandler.obtainMessage(3);
							msg.sendToTarget();
						} else if (fourthHandler != null)
						{
							msg = fourthHandler.obtainMessage(3);
							msg.sendToTarget();
						} else if (fifthHandler != null)
						{
							msg = fifthHandler.obtainMessage(3);
							msg.sendToTarget();
						}
					}
					mainHandler.sendMessageDelayed(mainHandler.obtainMessage(3), 1000);
					youtubeMode = false;
				}
			}
		}
	}
}
