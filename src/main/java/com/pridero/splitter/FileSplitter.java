/*
 * Splits a CSV file into one output file per range, routing each data line by the value of its key
 * columns. split streams the input through a 1 MB direct buffer and takes the first line as the
 * header. It uses the key positions as given, or looks the key names up in the header. It then
 * scans the bytes with a quote flag and a column counter. Each finished line goes to outputLine,
 * which asks decideFileNum for the first range that accepts the key. The line is appended to that
 * range's writer, which is opened with the header on first use. Lines that no range accepts are
 * dropped.
 */
package com.pridero.splitter;

import com.pridero.exception.SmelterException;
import com.pridero.io.LineFileWriter;
import com.pridero.splitter.range.Range;
import com.pridero.utils.CloseableUtility;
import com.pridero.utils.DataStructureUtil;
import com.pridero.utils.PrimitiveByteUtil;

import gnu.trove.list.array.TByteArrayList;
import gnu.trove.list.array.TIntArrayList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileSplitter implements Splitter {
    private String file;
    private File outputPath;
    private List<Range> ranges;


    /**
     * Zero-based positions of the key columns; when the object is built from names, split fills
     * this from the header.
     */
    private TIntArrayList columnPos;
    /**
     * Header names of the key columns; only the name constructor sets this.
     */
    private List<String> column;
    private int DEFAULT_BUFFER_SIZE = 1024 * 1024;

    /**
     * Copies the given positions, so later changes to the caller's list do not affect splitting.
     */
    public FileSplitter(String file, String outputPath, List<Range> ranges, TIntArrayList column) {
        this.file = file;
        this.outputPath = new File(outputPath);
        this.ranges = ranges;

        this.columnPos = new TIntArrayList();
        columnPos.addAll(column);
    }

    public FileSplitter(String file, String outputPath, List<Range> ranges, List<String> column) {
        this.file = file;
        this.outputPath = new File(outputPath);
        this.ranges = ranges;

        this.column = new ArrayList<>();
        this.column.addAll(column);
    }

    @Override
    public File getOutputPath() {
        return outputPath;
    }

    @Override
    public void split() {
        long s = System.currentTimeMillis();
        // The output directory must be absent or empty, because each output file is simply named
        // by its range index.
        if (this.outputPath.exists() && this.outputPath.listFiles().length > 0) {
            throw new SmelterException("Output path contains files " + outputPath.getAbsolutePath());
        }
        this.outputPath.mkdirs();
        File orgFile = new File(file);
        if (!orgFile.isFile()) {
            throw new SmelterException("File does not exist " + orgFile.getAbsolutePath());
        }

        FileChannel inChannel = null;
        List<String> columns = null;
        // Writers keyed by range index; they are opened lazily and all closed in the finally
        // block.
        Map<Integer, LineFileWriter> outChannels = new HashMap<>();

        try {
            inChannel = new FileInputStream(orgFile).getChannel();
            ByteBuffer buffer = ByteBuffer.allocateDirect(this.DEFAULT_BUFFER_SIZE);

            TByteArrayList headerByte = new TByteArrayList();
            TByteArrayList lineByte = new TByteArrayList();
            TByteArrayList itemByte = new TByteArrayList();

            boolean firstline = true;
            boolean quoted = false;
            int col = 0;
            // col, quoted and lineByte persist across reads, so a line or quoted field cut by a
            // buffer boundary continues in the next chunk.
            while (inChannel.read(buffer) > 0) {
                buffer.flip();

                // the first line is the header; the rest of the buffer continues from where it ends
                int i = 0;
                // Consumes header bytes only while firstline holds; afterwards i marks where data
                // starts in this buffer, and each get() keeps the buffer position in step with i.
                for (; firstline && i < buffer.limit(); i++) {
                    byte b = buffer.get();
                    if ('\n' == b) {
                        firstline = false;
                        col = 0;
                    } else {
                        headerByte.add(b);
                        if (',' == b) {
                            col++;
                        }
                    }
                }

                if (columns == null) {
                    columns = DataStructureUtil.asList(new String(headerByte.toArray()));
                    // The newline is dropped while parsing and added back, so the header is
                    // written to each output file as a complete line.
                    headerByte.add((byte) '\n');
                }

                if (this.columnPos == null || this.columnPos.size() == 0) {
                    this.columnPos = DataStructureUtil.getIndexList(this.column, columns);
                }

                // Rejects any position outside the header; for example, 3 fails for a three-column
                // header whose valid positions are 0 to 2.
                for (int k = 0; k < this.columnPos.size(); k++) {
                    if (this.columnPos.get(k) < 0 || this.columnPos.get(k) > columns.size() - 1) {
                        throw new SmelterException("Wrong column position " + this.columnPos + ", the file columns "
                                + DataStructureUtil.toString(columns));
                    }
                }

                for (; i < buffer.limit(); i++) {
                    byte b = buffer.get();
                    lineByte.add(b);
                    // A newline ends a record only outside quotes. By this point the whole line,
                    // including its newline, is in lineByte, while quote, separator and newline
                    // bytes never reach itemByte.
                    if (b == '\n' && !quoted) {
                        this.outputLine(outChannels, headerByte, lineByte, itemByte);
                        col = 0;
                    } else if (b == '"') {
                        quoted = !quoted;
                    } else if (b == ',' && !quoted) {
                        col++;
                    } else if (this.columnPos.contains(col)) {
                        itemByte.add(b);
                    }
                }

                buffer.clear();
            }

            // Flushes a last line that has no trailing newline.
            if (lineByte.size() > 0) {
                this.outputLine(outChannels, headerByte, lineByte, itemByte);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SmelterException("Failed to split file " + file, e);
        } finally {
            // Closes the input and every opened writer, even when splitting failed.
            CloseableUtility.closeWithoutThrowing(inChannel);
            for (Map.Entry<Integer, LineFileWriter> entry : outChannels.entrySet()) {
                CloseableUtility.closeWithoutThrowing(entry.getValue());
            }
        }
        long e = System.currentTimeMillis();
        System.out.println("----- split time: " + (e - s));
    }

    /**
     * Routes one buffered line, then empties both buffers whether or not the line was written.
     */
    private void outputLine(Map<Integer, LineFileWriter> outChannels, TByteArrayList headerByte,
                            TByteArrayList lineByte,
                            TByteArrayList itemByte) throws ParseException, IOException {
        Integer fileNum = this.decideFileNum(itemByte.toArray());
        if (fileNum != null) {
            if (!outChannels.containsKey(fileNum)) {
                String outFile = this.outputPath.getAbsolutePath() + "/" + fileNum;
                LineFileWriter outChannel = new LineFileWriter(outFile);
                outChannels.put(fileNum, outChannel);

                // put header into file
                outChannel.write(headerByte.toArray(), false);
            }
            outChannels.get(fileNum).write(lineByte.toArray(), false);
        }
        itemByte.clear();
        lineByte.clear();
    }

    private void clearItemByteList(List<TByteArrayList> itemByte) {
        for (TByteArrayList t : itemByte) {
            t.clear();
        }
    }

    /**
     * Concatenates the lists, in order, into one array.
     */
    private byte[] toByteArray(List<TByteArrayList> itemByte) {
        TByteArrayList result = new TByteArrayList();
        for (TByteArrayList t : itemByte) {
            result.addAll(t);
        }
        return result.toArray();
    }

    /**
     * Converts the key bytes to text, then to each range's data type, and returns the index of the
     * first range that accepts the value, so range order decides overlaps. Null means no range
     * matched.
     */
    private Integer decideFileNum(byte[] item) throws ParseException {
        String obj = PrimitiveByteUtil.toString(item);
        for (int i = 0; i < ranges.size(); i++) {
            Range range = ranges.get(i);
            if (range.validate(PrimitiveByteUtil.toType( obj, range.getDataType()))) {
                return i;
            }
        }
        return null;
    }
}
