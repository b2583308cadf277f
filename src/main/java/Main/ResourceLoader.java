package Main;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Utility class for loading game data, tile data, and image resources
 * from binary-resource files used by the game engine.
 *
 * <p>This loader supports three data formats:
 * <ul>
 *     <li>1D arrays</li>
 *     <li>2D arrays</li>
 *     <li>3D arrays (volumes)</li>
 * </ul>
 * It also loads images from packed binary resource files.</p>
 */
public class ResourceLoader
{

    /* ---------------------------------------
     * Data fields
     * --------------------------------------- */

    /** 1D game data array */
    int[] gameData;

    /** 2D grid data */
    int [][]grid2D;

    /** 3D volume data */
    int[][][] grid3D;

    /* ---------------------------------------
     * Static fields for reading image data
     * --------------------------------------- */

    private static byte[] buffer;
    private static InputStream resourceStream;

    /** Stores per-image data sizes */
    public int[] imageSizes;

    /* ---------------------------------------
     * Internal temporary fields
     * --------------------------------------- */

    byte chunkType;
    int frameCount;
    int cols;
    int depth;
    
    /**
     * Loads 1D game data and stores it internally.
     *
     * @param index Block index in the resource
     */
    public void loadGameData(int index)
    {
        gameData = readData("/res/gamedata.c", index);
    }


    /**
     * Loads a 2D grid structure from binary data.
     *
     * @param path  Binary resource file path
     * @param index Relative data index in the resource
     */
    public void loadGrid(String path, int index)
    {
        int[] temp = readData(path, index);
        
        int x = 0;
        int y = 0;

        // frameCount and cols are set as a side effect of readData for the chosen block; a 1D
        // block leaves cols at 1.
        grid2D = new int[frameCount][cols];

        for (int i = 0; i < temp.length; i++)
        {
            // The data is row-major: with cols 4, element 9 goes to row 2, column 1.
            x = i / cols;
            y = i % cols;
            grid2D[x][y] = temp[i];
        }
    }

    /**
     * Loads a 3D volume structure and stores it internally.
     *
     * @param index Relative data index
     */
    public void loadVolume(int index)
    {
        int i = 0;
        int z = 0;
        int[] temp = readData("/res/gamedata.c", index);

        // The 3D layout is x outermost and z innermost, matching the order the values were stored.
        grid3D = new int[frameCount][cols][depth];

        for (int x = 0; x < frameCount; x++)
        {
            for (int y = 0; y < cols; y++)
            {
                for (z = 0; z < depth; z++)
                {
                    grid3D[x][y][z] = temp[i];
                    i++;
                }
            }
        }
    }

    /**
     * Loads and returns the stored 1D game data.
     *
     * @param index Binary resource index
     * @return The 1D integer array of game data
     */
    public int[] getGameData(int index)
    {
        loadGameData(index);
        return gameData;
    }

    /**
     * Loads and returns a 2D grid.
     *
     * @param path  Resource path
     * @param index Data index
     * @return 2D array of ints
     */
    public int[][] getGrid(String path, int index)
    {
        loadGrid(path, index);
        return grid2D;
    }

    /**
     * Loads and returns a 3D volume.
     *
     * @param index Data index
     * @return 3D array of ints
     */
    public int[][][] getVolume(int index)
    {
        loadVolume(index);
        return grid3D;
    }

    /* ---------------------------------------
     * Raw binary resource loader
     * --------------------------------------- */

    /**
     * Low-level loader for compressed binary resource data.
     *
     *
     * @param path  Path of the binary resource
     * @param index Data block index
     * @return Parsed integer array, or null if reading failed
     */
    public int[] readData(String path, int index)
    {
        DataInputStream stream = null;
        int[] data = null;

        try
        {
            // Open the binary data
            stream = new DataInputStream(this.getClass().getResourceAsStream(path));

            // Each 16-bit header field is stored low byte first, and the high byte keeps its sign.
            byte a;

            /* Metadata fields */
            int type = 0;
            int skip = 0;

            // Index counts from 1. Every block before the chosen one is skipped by its size field;
            // the chosen block's header is kept and its data is read.
            this.chunkType = 0;

            /* Skip forward until the selected index block is reached */
            do
            {
                // Fields not in the header default to 1, so the product in total still holds for
                // 1D and 2D blocks.
                this.frameCount = 1;
                this.cols = 1;
                this.depth = 1;

                // Read chunk type (1D, 2D, 3D)
                this.chunkType = stream.readByte();

                switch (this.chunkType)
                {
                    case 1:   /* 1D block */
                        a = stream.readByte();
                        type = stream.readByte();
                        // Example: bytes 0x2C then 0x01 give (1 << 8) | 0x2C = 300.
                        this.frameCount = (type << 8) | (a & 0xff);

                        a = stream.readByte();
                        type = stream.readByte();
                        skip = (type << 8) | (a & 0xff);
                        break;

                    case 2:   /* 2D block */
                        a = stream.readByte();
                        type = stream.readByte();
                        this.frameCount = (type << 8) | (a & 0xff);

                        a = stream.readByte();
                        type = stream.readByte();
                        this.cols = (type << 8) | (a & 0xff);

                        a = stream.readByte();
                        type = stream.readByte();
                        skip = (type << 8) | (a & 0xff);
                        break;

                    case 3:   /* 3D block */
                        a = stream.readByte();
                        type = stream.readByte();
                        this.frameCount = (type << 8) | (a & 0xff);

                        a = stream.readByte();
                        type = stream.readByte();
                        this.cols = (type << 8) | (a & 0xff);

                        a = stream.readByte();
                        type = stream.readByte();
                        this.depth = (type << 8) | (a & 0xff);

                        a = stream.readByte();
                        type = stream.readByte();
                        skip = (type << 8) | (a & 0xff);
                        break;
                }

                // Skip non-selected blocks
                if (index != 1)
                    stream.skipBytes(skip);

            } while (index-- != 1);

            // Allocate data array for the chosen layer
            int total = this.frameCount * this.cols * this.depth;
            data = new int[total];

            // Decode RLE-compressed or raw values
            int i;
            byte value;

            for (i = 0; i < total; i++)
            {
                value = stream.readByte();

                // Byte -128 starts an escape sequence; any other byte is stored as a single
                // sign-extended value.
                if (value == -128)  // Compression marker
                {
                    int code = stream.readByte();

                    switch (code)
                    {
                        // Code 2 is followed by a count and that many 16-bit little-endian values.
                        case 2: // Literal values follow
                            byte byte1;
                            byte count = stream.readByte();

                            for (int j = 1; j <= count; j++)
                            {
                                byte1 = stream.readByte();
                                type = stream.readByte();
                                data[i++] = (type << 8) | (byte1 & 0xff);
                            }
                            // The inner loop leaves i one past the last value it wrote, and the
                            // outer loop will add one more, so one step is undone here.
                            i--;
                            break;

                        // Code 3 repeats the next signed byte count times. For example, -128, 3,
                        // 5, 7 writes 7 five times.
                        case 3: // Repeated value
                            count = stream.readByte();
                            value = stream.readByte();

                            for (int j = 1; j <= count; j++)
                                data[i++] = value;

                            i--;
                            break;
                    }
                }
                else
                {
                    data[i] = value;
                }
            }
        }
        catch (EOFException e)
        {
            // Stream ended early: no data
            data = null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            data = null;
        }

        finally
        {
            try
            {
                if (stream != null)
                    stream.close();
            }
            catch (IOException ecx)
            {
                ecx.printStackTrace();
            }
        }

        return data;
    }

    /* ---------------------------------------
     * Image loader
     * --------------------------------------- */

    /**
     * Loads images from a binary resource file.
     *
     * <p>Format:
     * <ul>
     *     <li>Number of images</li>
     *     <li>For each image: size of its data</li>
     *     <li>Image bytes, each followed by one padding byte</li>
     * </ul></p>
     *
     *
     * @param images Storage array for loaded images
     * @param path   Resource path
     * @param from   Number of images to skip
     * @param count  Number of images to load
     */
    public void loadImages(Image[] images, String path, int from, int count)
    {
        int numberOfImages = 0;

        try
        {
            // Obtain an InputStream for the specified path
            resourceStream = this.getClass().getResourceAsStream(path);

            DataInputStream rle = new DataInputStream(resourceStream);

            // Read total number of images
            numberOfImages = rle.readUnsignedByte();

            // Allocate array for each image's size
            imageSizes = new int[numberOfImages];

            // Read size list
            byte a;
            byte b;

            for (int i = 0; i < numberOfImages; i++)
            {
                a = rle.readByte();
                b = rle.readByte();

                // Size entries are 16-bit little-endian like the data blocks.
                int n = (b << 8) | (a & 0xFF);
                imageSizes[i] = n;
            }

            // Skip images before 'from'
            for (int i = 0; i < from; i++)
            {
                rle.skipBytes(imageSizes[i]);
                rle.skipBytes(1);
            }

            // Load 'count' images starting at index 'from'
            for (int i = 0; i < count; i++)
            {
                buffer = null;
                // The size is taken at i + from, so from + count must not exceed numberOfImages.
                buffer = new byte[imageSizes[i + from]];

                rle.readFully(buffer);

                // A failed read or decode ends the whole loop in the catch block, and later slots
                // in images keep their old contents.
                images[i] = Image.createImage(buffer, 0, buffer.length);

                rle.readByte(); // Skip filler/padding
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (resourceStream != null)
                    resourceStream.close();
            }
            catch (IOException ecx)
            {
                ecx.printStackTrace();
            }
        }
    }
}
