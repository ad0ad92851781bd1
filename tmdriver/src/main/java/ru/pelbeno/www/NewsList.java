/*
 * Holds a list of news headlines, draws unread ones in red, and keeps the list and a version
 * number in the RecordStore "TMDriverNews". A refresh goes through tempNewsList: the caller fills
 * it with addToTempList, then updateNews merges it into the shown list by id. The merge drops
 * items the batch lacks, marks changed ones unread, saves the result and raises an alert while
 * anything is unread. Menu code 11 requests the full item over the network, and setNewsItemWasRead
 * records that it was read. Items stay sorted by ascending id whether they come from storage or
 * from a batch.
 */
package ru.pelbeno.www;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class NewsList extends CanvasListEx
{
	/**
	 * Version kept in the changeVersion field of record 0; it is only stored and exposed here.
	 */
	int version;
	/**
	 * Batch collected for the next updateNews. updateNews removes the entries it matches and
	 * inserts the rest into the list without clearing this vector, so clearTempNewsList comes
	 * before each new batch.
	 */
	private Vector tempNewsList;
	
	/**
	 * One headline; a changed changeVersion makes the item unread again, and wasRead chooses its
	 * colour.
	 */
	private class NewsItem
	{
		int id;
		int changeVersion;
		String head;
		boolean wasRead;
	}
	
	public NewsList(TaxiMasterDriver ownerMidlet)
	{
		super(ownerMidlet);
		super.caption = "Новости";
		super.emptyListMessage = "НЕТ НОВОСТЕЙ";
		tempNewsList = new Vector();
		version = 0;
		// The list is filled from storage as soon as the object is built.
		loadNewsList();
	}
	
	public void setVersion(int newVersion)
	{
		version = newVersion;
	}
	
	public int getVersion()
	{
		return version;
	}
	
	public void clearTempNewsList()
	{
		tempNewsList.setSize(0);
	}
	
	protected void paintItem(Graphics graphics, int iItem, int iXoffset, int iYoffset)
	{
		// Read items are drawn in black, unread ones in red.
		if(((NewsItem)super.list.elementAt(iItem)).wasRead == true)
			graphics.setColor(0x000000);
		else
			graphics.setColor(0xF00000);
		graphics.drawString(((NewsItem)super.list.elementAt(iItem)).head, iXoffset, iYoffset, Graphics.TOP | graphics.LEFT);
	}

	protected void showMenu()
	{
		super.menu = new Vector();
		// The read entry (code 11) appears only when there is an item, since selectMenu reads the
		// item at curItem.
		if(super.list.size() > 0)
			super.menu.addElement(new Menu("Прочитать", 11));
		super.menu.addElement(new Menu("Отмена", 3));		
		super.menu.addElement(new Menu("Выход", 4));
		super.showingWhat = 1;
		super.curMenuItem = 0;
		repaint();
	}

	protected void selectMenu(int menuCode)
	{
		switch(menuCode)
		{
		case 11 :
			hideMenu();
			// Requests the item by id; the item is not marked read here, setNewsItemWasRead does
			// that.
			super.midlet.getNetwork().sendNewsItemReq(((NewsItem)super.list.elementAt(curItem)).id);		
			break;
		case 3 :
			hideMenu();
			break;			
		case 4 :
			hideMenu();
			super.midlet.showParkingList();
		}
	}
        
    public void addToTempList(int id, int changeVersion, String head)
    {
        NewsItem newsItem = new NewsItem();
            newsItem.id = id;
            newsItem.changeVersion = changeVersion;
            newsItem.head = head;
            newsItem.wasRead = false;
            tempNewsList.addElement(newsItem);
    }
	
	public void updateNews()
	{
		int i = 0;

		// First pass: each stored item either takes its headline from the batch entry with the
		// same id, becoming unread if its changeVersion differs, or is removed; i advances only
		// when the item stays. Matched batch entries are removed, so only new ids remain for the
		// second pass.
		while(i < super.list.size())
		{
			boolean found = false;
			for(int j =0; j < tempNewsList.size(); j++)
			{
				if(((NewsItem)super.list.elementAt(i)).id == ((NewsItem)tempNewsList.elementAt(j)).id)
				{
					found = true;
					((NewsItem)super.list.elementAt(i)).head = ((NewsItem)tempNewsList.elementAt(j)).head;
					if(((NewsItem)super.list.elementAt(i)).changeVersion != ((NewsItem)tempNewsList.elementAt(j)).changeVersion)
					{
						((NewsItem)super.list.elementAt(i)).changeVersion = ((NewsItem)tempNewsList.elementAt(j)).changeVersion;
						((NewsItem)super.list.elementAt(i)).wasRead = false;
					}
					tempNewsList.removeElementAt(j);
					break;
				}
			}
			if(found == false)
				super.list.removeElementAt(i);
			else
				i++;
		}
		
		// Second pass: each remaining entry goes before the first item with a larger id, or at the
		// end. For list ids 2 and 5 and a batch of 5 with a new version plus 7, the result is 5
		// (unread) followed by 7.
		for(i = 0; i < tempNewsList.size(); i++)
		{
			boolean added = false;
			for(int j = 0; j < super.list.size(); j++)
			{
				if(((NewsItem)tempNewsList.elementAt(i)).id < ((NewsItem)super.list.elementAt(j)).id)
				{
					super.list.insertElementAt(tempNewsList.elementAt(i), j);
					added = true;
					break;
				}
			}
			if(added == false)
				super.list.addElement(tempNewsList.elementAt(i));
		}
		
		repaint();
		// Saved after every merge so that headlines and read flags survive a restart.
		saveNewsList();
		
		// At most one alert, shown while any item is still unread.
		for(i = 0; i < super.list.size(); i++)
		{
			if(((NewsItem)super.list.elementAt(i)).wasRead == false)
			{
				super.midlet.showAlert("Проверьте новости");
				break;
			}
		}
	}
	
	/**
	 * Marks the first item with this id as read; the store is rewritten only when the flag
	 * actually changes, and an unknown id does nothing.
	 */
	public void setNewsItemWasRead(int id)
	{
		for(int i = 0; i < super.list.size(); i++)
		{
			if(((NewsItem)super.list.elementAt(i)).id == id)
			{
				if(((NewsItem)super.list.elementAt(i)).wasRead == false)
				{
					((NewsItem)super.list.elementAt(i)).wasRead = true;
					repaint();
					saveNewsList();
				}
				break;
			}
		}
	}

	/*
	 * Keys
	 * 0 - Version
	 * N - id:changeVersion:wasRead:header
	 */
	public void loadNewsList()
	{
		// The list is emptied first so that reloading does not duplicate items.
		try
		{
			super.list.setSize(0);
			RecordStore rs = RecordStore.openRecordStore("TMDriverNews", true);
			try
			{
				RecordEnumeration re = rs.enumerateRecords(null, null, true);
				while(re.hasNextElement())
				{
					String s = new String(re.nextRecord());
					s = Network.win1251ToUTF(s);
					if(s.length() > 0)
					{
						String strId = "";
						String strChangeVersion = "";
						String strWasRead = "";
						String head = "";
						byte tmpNum = 0;
						for(int i = 0; i < s.length(); i++)
						{
							// Only the first three colons separate fields and later ones stay in
							// the headline, so "12:3:1:a:b" gives id 12, changeVersion 3, read,
							// and headline "a:b".
							if(s.charAt(i) == ':' && tmpNum < 3)
							{
								tmpNum++;
								i++;
							}
						
							switch(tmpNum)
							{
							case 0 :
								strId += s.charAt(i);
								break;
							case 1 :
								strChangeVersion += s.charAt(i);
								break;
							case 2 :
								strWasRead += s.charAt(i);
								break;
							default :
								head += s.charAt(i);
							}
						}
						if(head.equals("<null>") == true)
							head = "";
						int id = Integer.parseInt(strId);
						int changeVersion = Integer.parseInt(strChangeVersion);
						boolean wasRead;
						// Only "1" means read; any other text counts as unread.
						if(strWasRead.equals("1"))
							wasRead = true;
						else
							wasRead = false;
						// id 0 is the header record, and its changeVersion field carries the list
						// version.
						if(id == 0)
						{
							version = changeVersion;
						}
						else
						{
							NewsItem newsItem = new NewsItem();
							newsItem.id = id;
							newsItem.changeVersion = changeVersion;
							newsItem.head = head;
							newsItem.wasRead = wasRead;
							boolean added = false;
							// Inserts before the first larger id to keep the list sorted; an equal
							// id goes after the existing one.
							for(int i = 0; i < super.list.size(); i++)
							{
								if(newsItem.id < ((NewsItem)super.list.elementAt(i)).id)
								{
									super.list.insertElementAt(newsItem, i);
									added = true;
									break;
								}
							}
							
							if(added == false)
								super.list.addElement(newsItem);
						}
					}
				}
			}
			finally
			{
				// Runs on failure too, so items parsed before a bad record stay shown.
				rs.closeRecordStore();
				repaint();
			}
		}
		catch (RecordStoreFullException e_1) {}
		catch (RecordStoreNotFoundException e_2) {}
		catch (RecordStoreException e_3) {}
		catch(Exception e_4) {}
	}
	
	public void saveNewsList()
	{
		try
		{
			RecordStore.deleteRecordStore("TMDriverNews");
			RecordStore rs = RecordStore.openRecordStore("TMDriverNews", true);
			try
			{
				// The header record has the same four-field shape as the items, so loadNewsList
				// parses it the same way; being plain ASCII, its byte count is s.length().
				String s = "0:" + Integer.toString(version) + ":" + "0" + ":" + "<null>"; // id:changeVersion:wasRead(unused):header
				rs.addRecord(s.getBytes(),0 , s.length());
				for(int i = 0; i < super.list.size(); i++)
				{
					String str = ((NewsItem)super.list.elementAt(i)).head;
					// An empty headline is written as "<null>" and restored to empty on load; id
					// 12, changeVersion 3, read, with an empty headline becomes "12:3:1:<null>".
					if(str.length() == 0)
						str = "<null>";
					char wasRead;
					if(((NewsItem)super.list.elementAt(i)).wasRead)
						wasRead = '1';
					else
						wasRead = '0';
					str = Integer.toString(((NewsItem)super.list.elementAt(i)).id) + ":" + Integer.toString(((NewsItem)super.list.elementAt(i)).changeVersion) + ":" + wasRead + ":" + str;
					byte b[] = new byte[str.length()];
					Network.UTFToWin1251(b, 0, str);
					rs.addRecord(b,0 , b.length);
				}
			}
			finally
			{
				rs.closeRecordStore();
			}
		}
		catch (RecordStoreFullException e_1) {}
		catch (RecordStoreNotFoundException e_2) {}
		catch (RecordStoreException e_3) {}
	}
}
