/*
 * Reads two-byte tables and paged binary data from classpath resources under "/mth.da/mth.cat/",
 * and returns one chunk of one page. The constructor reads one size table per AppConfig.itemIds
 * entry. getPage splits an id into category and page, sets AppConfig.bookIndex, and reloads the
 * PIG table when the category changes. It then maps the page to an item and chunk, and calls
 * getPageChunks, which picks the item file and section and has readPageOffsets fill pageIndex and
 * pageData. getPage clears both fields after taking its chunk, so getIndex returns null after it.
 */
package prilavel.com;

import java.io.DataInputStream;
import java.io.InputStream;

public final class PageLoader 
{
	/**
	 * Row i comes from itemIds[i]'s info file and holds the chapter count of each numbered item
	 * file; getPageChunks reads row bookIndex - 11.
	 */
	private short[][] categorySizes;
	private byte[][] pageData;
	
	private short[][] pageIndex	=	null;
	
	/**
	 * Two shorts per page: a 1-based item position and a chunk index into that item's pageData.
	 */
	private short[] pigIndex	=	null;
	
    /**
     * Starts at -1 so the first getPage always loads a PIG table.
     */
    private byte currentCategory	=	-1;
    
    public PageLoader()
    {
    	categorySizes = new short[AppConfig.itemIds.length][];
    	
    	for(int i=0; i<AppConfig.itemIds.length; i++)
    	{
    		String infoPath	=	"/mth.da/mth.cat/" + AppConfig.itemIds[i] + "/info";
    		categorySizes[i]	=	readShortTable(infoPath);
    	}
    }
    
    /**
     * Returns null when the resource is missing or any read fails; the length comes from
     * available() / 2, so an odd trailing byte is not read.
     */
    private short[] readShortTable(String filename)
    {
    	short[] result;
		
    	try
        {
	    	InputStream fileStream;
	    	
	    	if((fileStream = getClass().getResourceAsStream(filename)) == null)
	    	{
	    		return null;
	    	}
	    	
			result = new short[fileStream.available() / 2];

			byte[] tmp	=	new byte[2];
			DataInputStream in	=	new DataInputStream(fileStream);

			for(int k = 0; k < result.length; k++) 
			{
				in.readFully(tmp);
				result[k] = ByteUtil.toShort(tmp[0], tmp[1]);
			}

			fileStream.close();
		}
        catch(Exception e)
        {
        	e.printStackTrace();
        	result	=	null;
		}

        return result;
    }
    
    /**
     * Stores into pigIndex; a missing resource sets it null, while an exception leaves the partly
     * filled array in place.
     */
    private void loadPigIndex(String filename)
    {
    	try
        {
	    	InputStream fileStream;
	    	
	    	if((fileStream = getClass().getResourceAsStream(filename)) == null)
	    	{
	    		pigIndex	=	null;
	    		return;
	    	}
	    	
	    	pigIndex = new short[fileStream.available() / 2];

			byte[] tmp	=	new byte[2];
			DataInputStream in	=	new DataInputStream(fileStream);

			for(int k = 0; k < pigIndex.length; k++) 
			{
				in.readFully(tmp);
				pigIndex[k] = ByteUtil.toShort(tmp[0], tmp[1]);
			}

			fileStream.close();
		}
        catch(Exception e)
        {
        	e.printStackTrace();
		}
    }
    
    /**
     * The file is a short count N, then N four-byte start positions, then a data area they point
     * into; selectedOffset must be 1 to N-1 because entries selectedOffset-1 and selectedOffset
     * bound the section.
     */
    private void readPageOffsets(int selectedOffset, String filename)
    {
    	try
    	{
			InputStream fileStream	=	getClass().getResourceAsStream(filename);
			DataInputStream stream	=	new DataInputStream(fileStream);
			
			if(fileStream == null)
			{
				return;
			}
			
			byte[] tmp	=	new byte[2];
			stream.readFully(tmp);
			
			int offsetsNum	=	ByteUtil.toShort(tmp[0], tmp[1]);
			
			if(selectedOffset > (offsetsNum - 1) || selectedOffset <= 0)
			{
				fileStream.close();
				return;
			}
			
			// Skips the four-byte entries before entry selectedOffset-1; for selectedOffset 1
			// nothing is skipped.
			stream.skipBytes((selectedOffset - 1) << 2);
			
			tmp	=	new byte[4];
			
			stream.readFully(tmp);
			int stampId	=	ByteUtil.toInt(tmp);
			stream.readFully(tmp);
			int stampLen	=	ByteUtil.toInt(tmp);
	
			// The section length is the distance between the two start positions.
			int offset	=	stampLen - stampId;
			
			// Skips the table entries not yet read, then stampId bytes into the data area; with
			// N=3 and selectedOffset 1 that is 4 + stampId bytes.
			stream.skipBytes(((offsetsNum - selectedOffset - 1) << 2) + stampId);
			
			short pagesNum	=	stream.readShort();
			
			// Each page has three shorts, which getIndex returns.
			pageIndex	=	new short[pagesNum][3];
			pageData	=	new byte[pagesNum][];
			
			for(int i=0; i<pagesNum; i++)
			{
				pageIndex[i][0]		=	stream.readShort();
				pageIndex[i][1]		=	stream.readShort();
				pageIndex[i][2]		=	stream.readShort();
			}
			
			// The count short plus three shorts per page, in shorts; shifted left it gives bytes,
			// so 2 pages take 14 bytes before the chunk bytes.
			int stPos	=	(pagesNum * 3) + 1;
			
			byte[] data	=	new byte[offset - (stPos << 1)];
			
			stream.readFully(data);
			
			int k		=	0;
			int st		=	-1;
			int en		=	-1;
			
			// chunks are separated by -32; two separators in a row end the list
			for(int ps=0; ps<data.length; ps++)
			{
				if(!(data[ps] != -32)) 
				{
					break;
				}
					
				// en follows ps, so st lands on the byte just after the last separator.
				st	=	++en;
					
				while(ps<data.length && data[ps] != -32) 
				{
					++en; ++ps;
				}
				
				// en stops on the separator, so en - st is the chunk length without it; [a, b,
				// -32] gives a 2-byte chunk.
				offset	=	en - st;
				
				pageData[k++]	=	null;
				pageData[k-1]	=	new byte[offset];
			
				System.arraycopy(data, st, pageData[k-1], 0, offset);
			}

			fileStream.close();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
		}
    }
    
    /**
     * Returns pageData unchanged when no section is read, which is null after a previous getPage.
     */
    public final byte[][] getPageChunks(int selectedChapter)
    {
    	// Sizes are looked up with AppConfig.bookIndex minus 11, which getPage sets beforehand.
    	short[] itemSizes	=	categorySizes[AppConfig.bookIndex - 11];
    	
    	short startItem			=	1;
    	short startIndexInItem	=	1;
    	
    	short[] position	=	{startItem, startIndexInItem};
    	
		int chapter			=	selectedChapter;
		int chapterNumber	=	chapter + 1;

		short chaptersBefore 	= 	0;
		
		// Adds item sizes until the 1-based chapter fits; sizes {5, 4} and selectedChapter 6 give
		// chapterNumber 7, item 2, index 7 - 5 = 2.
		for(short i=0; i<itemSizes.length; i++) 
		{
		   if(chapterNumber <= (itemSizes[i] + chaptersBefore)) 
		   {
				position[0] 	= 	(short) (i + 1);
				break;
			}
		
			chaptersBefore += itemSizes[i];
		}
		
		chapter 		= 	(chapterNumber - chaptersBefore);
		position[1] 	= 	(short)chapter;
		
		startItem			=	position[0];
		startIndexInItem	=	position[1];
		
		if(startIndexInItem > 0 && startItem != -1)
		{
			String itemPath	=	"/mth.da/mth.cat/" + AppConfig.bookIndex + "/" + startItem;
			
			readPageOffsets(startIndexInItem, itemPath);
		}
    	
		return pageData;
    }
    
    public final short[][] getIndex()
    {
    	return pageIndex;
    }
    
    public final void preload(String filepath)
    {
    	readShortTable(filepath);
    }
    
    /**
     * Loads the category's PIG table only when the category differs from the last call.
     */
    public final byte[] getPage(int itemId)
    {	
    	//split the id into category and page
    	int[] decoded = ByteUtil.splitCode(itemId);

    	int categoryId	=	decoded[0];
		int pageId		=	decoded[1];

		// getPageChunks and the PIG path both read bookIndex, so it must be set before either.
		AppConfig.bookIndex	=	(byte) categoryId;
		
		if(categoryId != currentCategory)
		{
			currentCategory	=	(byte) categoryId;
			loadPigIndex("/mth.da/mth.cat/" + AppConfig.bookIndex + "/PIG");
		}
		
    	// Page n uses pigIndex entries 2(n-1) and 2(n-1)+1; page 3 reads entries 4 and 5.
    	int pageItemIndex	=	pigIndex[ (pageId -1) << 1];
    	int chunkIndex		=	pigIndex[((pageId -1) << 1) + 1];
    	
    	// The item position is 1-based while getPageChunks takes a 0-based chapter.
    	byte[][] result	=	getPageChunks(pageItemIndex - 1);
    	
    	byte[] data	=	result[chunkIndex];
    	
    	// Frees the other chunks so only the returned array stays referenced.
    	pageData	=	null;
    	pageIndex	=	null;
    	
    	return data;
    }
}
