/*
 * Wraps a CappedFile with a read cache and a write-back buffer behind one logical position. buffer
 * mirrors file bytes from markStart for bufferLength bytes, pending holds unwritten bytes from
 * dirtyStart for dirtyLength bytes, and filePosition tracks the underlying file pointer so a seek
 * is issued only when it differs from where I/O should happen. seek only moves the logical
 * position; read serves bytes from pending, the cache or the file and then overlays pending data,
 * while write either extends pending or writes straight through, and flush pushes pending out and
 * patches the cache. A failed read or write sets filePosition to -1 so the next access seeks
 * again.
 */
package app.engine;

import java.io.EOFException;
import java.io.IOException;

public final class RandomAccessBuffer
{

    public final CappedFile file;
    public final byte[] buffer;
    public final byte[] pending;
    public int bufferLength;
    public long position;
    public long filePosition;
    /**
     * Known file length, raised whenever a flush or direct write reaches past it.
     */
    public long fileLength;
    /**
     * Largest end offset requested by any write, including bytes still in pending.
     */
    public long maxLength;
    /**
     * File offset of buffer[0]; -1 until the first fillBuffer.
     */
    public long markStart = -1L;
    /**
     * File offset of pending[0], or -1 when nothing is pending.
     */
    public long dirtyStart = -1L;
    public int dirtyLength = 0;

    public RandomAccessBuffer(CappedFile file, int bufferSize) {
		try {
			this.file = file;
			this.fileLength = this.maxLength = file.file.length();
			this.buffer = new byte[bufferSize];
			this.pending = new byte[0];
			this.position = 0L;
		} catch (IOException e) {
			// An IOException from reading the file length escapes unchecked through sneakyThrow,
			// since the constructor declares none.
			throw sneakyThrow(e);
		}
	}

    /**
     * Writes pending at dirtyStart, then copies the part of it that falls inside the cache window
     * into buffer so later cached reads see the new bytes.
     */
    public final void flush() throws IOException {
		if (this.dirtyStart != -1L) {
			if (this.dirtyStart != this.filePosition) {
				this.file.file.seek(this.dirtyStart);
				this.file.position = this.dirtyStart;
				this.filePosition = this.dirtyStart;
			}

			this.file.write(this.pending, 0, this.dirtyLength);
			this.filePosition += (long) this.dirtyLength;
			if (this.filePosition > this.fileLength) {
				this.fileLength = this.filePosition;
			}

			// With the cache at 100 to 149 (markStart 100, bufferLength 50) and pending at 140 to
			// 159, overlapStart is 140 and overlapEnd is 150, so 10 bytes go from pending[0] to
			// buffer[40].
			long overlapStart = -1L;
			if (this.dirtyStart >= this.markStart && this.dirtyStart < this.markStart + (long) this.bufferLength) {
				overlapStart = this.dirtyStart;
			} else if (this.markStart >= this.dirtyStart && this.markStart < this.dirtyStart + (long) this.dirtyLength) {
				overlapStart = this.markStart;
			}

			long overlapEnd = -1L;
			if (this.dirtyStart + (long) this.dirtyLength > this.markStart
					&& this.dirtyStart + (long) this.dirtyLength <= this.markStart + (long) this.bufferLength) {
				overlapEnd = this.dirtyStart + (long) this.dirtyLength;
			} else if (this.markStart + (long) this.bufferLength > this.dirtyStart
					&& this.markStart + (long) this.bufferLength <= this.dirtyStart + (long) this.dirtyLength) {
				overlapEnd = this.markStart + (long) this.bufferLength;
			}

			if (overlapStart > -1L && overlapEnd > overlapStart) {
				System.arraycopy(this.pending, (int) (overlapStart - this.dirtyStart), this.buffer,
						(int) (overlapStart - this.markStart), (int) (overlapEnd - overlapStart));
			}

			// Clearing the dirty range lets the next write start a fresh one at any position.
			this.dirtyStart = -1L;
			this.dirtyLength = 0;
		}
	}

    /**
     * Refills the cache starting at position; bufferLength ends as the bytes actually read, which
     * is short or zero at end of file.
     */
    public final void fillBuffer() throws IOException {
		this.bufferLength = 0;
		if (this.filePosition != this.position) {
			this.file.file.seek(this.position);
			this.file.position = this.position;
			this.filePosition = this.position;
		}

		this.markStart = this.position;

		int read;
		for (; this.bufferLength < this.buffer.length; this.bufferLength += read) {
			int chunk = this.buffer.length - this.bufferLength;
			// Each read call asks for at most 200000000 bytes.
			if (chunk > 200000000) {
				chunk = 200000000;
			}

			read = this.file.read(this.buffer, this.bufferLength, chunk);
			if (read == -1) {
				break;
			}

			this.filePosition += read;
		}

	}

    /**
     * Fills dest from index 0 for length bytes starting at the logical position and advances it,
     * throwing EOFException when the file and pending together cannot supply length bytes.
     */
    public final void read(int length, byte[] dest) throws IOException {
		try {
			if (length > dest.length) {
				throw new ArrayIndexOutOfBoundsException(length - dest.length);
			} else {
				// Fast path: the whole request lies inside pending, so the file is not touched.
				if (this.dirtyStart != -1L && this.position >= this.dirtyStart
						&& this.position + (long) length <= this.dirtyStart + (long) this.dirtyLength) {
					System.arraycopy(this.pending, (int) (this.position - this.dirtyStart), dest, 0, length);
					this.position += (long) length;
					return;
				} else {
					long start = this.position;
					int offset = 0;
					int remaining = length;
					// Takes what the cache already holds from position onward, capped at length.
					if (this.position >= this.markStart && this.position < this.markStart + (long) this.bufferLength) {
						offset = (int) ((long) this.bufferLength - (this.position - this.markStart));
						if (offset > length) {
							offset = length;
						}

						System.arraycopy(this.buffer, (int) (this.position - this.markStart), dest, 0, offset);
						this.position += (long) offset;
						remaining = length - offset;
					}

					// A remainder bigger than the cache capacity is read straight into dest,
					// bypassing the cache; a smaller one refills the cache once and copies what it
					// got.
					if (remaining > this.buffer.length) {
						this.file.file.seek(this.position);
						this.file.position = this.position;
						this.filePosition = this.position;

						int read;
                        for (; remaining > 0; remaining -= read)
                        {
                            read = this.file.read(dest, offset, remaining);
                            if (read == -1)
                            {
                                break;
                            }
                            this.filePosition += (long) read;
                            this.position += (long) read;
                            offset += read;
                        }
					} else if (remaining > 0) {
						this.fillBuffer();
						int count = this.bufferLength >= remaining ? remaining : this.bufferLength;
						System.arraycopy(this.buffer, 0, dest, offset, count);
						offset += count;
						remaining -= count;
						this.position += (long) count;
					}

					if (this.dirtyStart != -1L) {
						// Bytes between the end of the file data and the start of pending have
						// never been written, so they read as zero.
						if (this.dirtyStart > this.position && remaining > 0) {
							int zeroEnd = offset + (int) (this.dirtyStart - this.position);
							if (zeroEnd > offset + remaining) {
								zeroEnd = offset + remaining;
							}

							while (offset < zeroEnd) {
								dest[offset++] = 0;
								--remaining;
								++this.position;
							}
						}

						// Pending bytes override whatever came from the file or cache where the
						// requested range overlaps the pending range, and position jumps past the
						// overlap if it ends beyond it.
						long overlapStart = -1L;
						if (this.dirtyStart >= start && this.dirtyStart < start + (long) length) {
							overlapStart = this.dirtyStart;
						} else if (start >= this.dirtyStart && start < this.dirtyStart + (long) this.dirtyLength) {
							overlapStart = start;
						}

						long overlapEnd = -1L;
						if (this.dirtyStart + (long) this.dirtyLength > start
								&& this.dirtyStart + (long) this.dirtyLength <= start + (long) length) {
							overlapEnd = this.dirtyStart + (long) this.dirtyLength;
						} else if (start + (long) length > this.dirtyStart
								&& start + (long) length <= this.dirtyStart + (long) this.dirtyLength) {
							overlapEnd = start + (long) length;
						}

						if (overlapStart > -1L && overlapEnd > overlapStart) {
							int count = (int) (overlapEnd - overlapStart);
							int sourceOffset = (int) (overlapStart - this.dirtyStart);
							int destOffset = (int) (overlapStart - start);
							System.arraycopy(this.pending, sourceOffset, dest, destOffset, count);
							if (overlapEnd > this.position) {
								remaining = (int) ((long) remaining - (overlapEnd - this.position));
								this.position = overlapEnd;
							}
						}
					}

					if (remaining <= 0) {
						return;
					}
				}

			}
		} catch (IOException e) {
			// -1 never matches a valid position, forcing a seek on the next file access after an
			// error.
			this.filePosition = -1L;
			throw e;
		}
		throw new EOFException();
	}

    /**
     * Only records the position; the file pointer is moved by the next read, write or flush.
     * Seeking past the end is allowed.
     */
    public final void seek(long position) throws IOException {
		if (position < 0L) {
			throw new IOException("");
		} else {
			this.position = position;
		}
	}

    public final void write(byte[] source, int offset, int length) throws IOException {
		try {
			// maxLength grows even for bytes still held in pending.
			if (this.position + (long) length > this.maxLength) {
				this.maxLength = this.position + (long) length;
			}

			// pending holds a single contiguous range, so a write starting before it or after its
			// end flushes it first; a write starting exactly at its end extends it.
			if (this.dirtyStart != -1L && (this.position < this.dirtyStart || this.position > this.dirtyStart + (long) this.dirtyLength)) {
				this.flush();
			}

			// A write that would run past pending's capacity fills pending to the end, flushes it,
			// and continues with the rest.
			if (-1L != this.dirtyStart && this.position + (long) length > this.dirtyStart + (long) this.pending.length) {
				int count = (int) ((long) this.pending.length - (this.position - this.dirtyStart));
				System.arraycopy(source, offset, this.pending, (int) (this.position - this.dirtyStart), count);
				offset += count;
				this.position += (long) count;
				length -= count;
				this.dirtyLength = this.pending.length;
				this.flush();
			}

			if (length > this.pending.length) {
				if (this.filePosition != this.position) {
					this.file.file.seek(this.position);
					this.file.position = this.position;
					this.filePosition = this.position;
				}

				this.file.write(source, offset, length);
				this.filePosition += (long) length;
				if (this.filePosition > this.fileLength) {
					this.fileLength = this.filePosition;
				}

				// Same overlap calculation as flush, keeping the read cache consistent with data
				// written directly to the file.
				long overlapStart = -1L;
				if (this.position >= this.markStart && this.position < this.markStart + (long) this.bufferLength) {
					overlapStart = this.position;
				} else if (this.markStart >= this.position && this.markStart < this.position + (long) length) {
					overlapStart = this.markStart;
				}

				long overlapEnd = -1L;
				if (this.position + (long) length > this.markStart && this.position + (long) length <= this.markStart + (long) this.bufferLength) {
					overlapEnd = this.position + (long) length;
				} else if (this.markStart + (long) this.bufferLength > this.position
						&& this.markStart + (long) this.bufferLength <= this.position + (long) length) {
					overlapEnd = this.markStart + (long) this.bufferLength;
				}

				if (overlapStart > -1L && overlapEnd > overlapStart) {
					System.arraycopy(source, (int) (offset + overlapStart - this.position), this.buffer, (int) (overlapStart - this.markStart),
							(int) (overlapEnd - overlapStart));
				}

				this.position += (long) length;
			} else {
				if (length > 0) {
					// The first pending write anchors dirtyStart at the current position.
					if (this.dirtyStart == -1L) {
						this.dirtyStart = this.position;
					}

					System.arraycopy(source, offset, this.pending, (int) (this.position - this.dirtyStart), length);
					this.position += (long) length;
					// dirtyLength only grows, so overwriting earlier bytes inside pending keeps
					// the range's end.
					if (this.position - this.dirtyStart > (long) this.dirtyLength) {
						this.dirtyLength = (int) (this.position - this.dirtyStart);
					}
				}

			}
		} catch (IOException e) {
			this.filePosition = -1L;
			throw e;
		}
	}

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
