/*
 * Shows a list of ready-made message texts that the user picks with the fire key, and keeps those
 * texts and a version number in the RecordStore "TMDriverMessages". loadTemplates() starts from
 * fifteen built-in texts and replaces them with stored records when any are present. It also makes
 * sure a "..." entry ends the list. saveTemplates() writes the version as record 0 and each list
 * entry as "position:text". The version is only held and persisted here, and callers reach it
 * through setVersion and getVersion.
 */
package ru.pelbeno.www;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class MessageList extends CanvasList {

    /**
     * Template-set version; it starts at 0, is saved as record 0 and is restored by loadTemplates.
     */
    int version;

    public MessageList(String listName, TaxiMasterDriver ownerMidlet) {
        super(listName, ownerMidlet);
        super.listVisible = true;
        version = 0;
    }

    public void setVersion(int newVersion) {
        version = newVersion;
    }

    public int getVersion() {
        return version;

    }

    /**
     * Builds the built-in set with IDs 1 to 15, ending with the "..." entry, and hands it to
     * setList.
     */
    public void loadDefaultTemplates() {

        Vector vec = new Vector();

        ListItem li = new ListItem(1, new String("Да"));
        vec.addElement(li);
        li = new ListItem(2, new String("Нет"));
        vec.addElement(li);
        li = new ListItem(3, new String("Ок"));
        vec.addElement(li);
        li = new ListItem(4, new String("Здравствуйте"));
        vec.addElement(li);
        li = new ListItem(5, new String("На месте"));
        vec.addElement(li);
        li = new ListItem(6, new String("В машине"));
        vec.addElement(li);
        li = new ListItem(7, new String("Стою выше"));
        vec.addElement(li);
        li = new ListItem(8, new String("Стою ниже"));
        vec.addElement(li);
        li = new ListItem(9, new String("Стою у шлагбаума"));
        vec.addElement(li);
        li = new ListItem(10, new String("Стою с торца"));
        vec.addElement(li);
        li = new ListItem(11, new String("Не выходят"));
        vec.addElement(li);
        li = new ListItem(12, new String("Повторите заказ"));
        vec.addElement(li);
        li = new ListItem(13, new String("Подтвердите заказ"));
        vec.addElement(li);
        li = new ListItem(14, new String("Задерживаюсь, пробка"));
        vec.addElement(li);
        li = new ListItem(15, new String("..."));
        vec.addElement(li);

        setList(vec);

    }

    /**
     * The base class handles the key first; the fire key then asks the midlet to act on the chosen
     * template.
     */
    protected void keyPressed(int key) {
        super.keyPressed(key);
        if (key == CanvasList.fireKey) {
            super.midlet.messageChooseTemplate();
        }
    }

    /*
     * Records: "index:text"
     * 0 - Version
     * N - template text ("<null>" for empty)
     */

    public void loadTemplates() {
        // Defaults are installed first, so if the store holds no template records the list stays
        // at the built-in set.
        try {
            loadDefaultTemplates();
            Vector vec = new Vector();
            // Tracks whether any stored text is "..."; if none is, one is appended after reading.
            boolean hasEmptyTpl = false;
            RecordStore rs = RecordStore.openRecordStore("TMDriverMessages", true);
            try {
                RecordEnumeration re = rs.enumerateRecords(null, null, true);
                while (re.hasNextElement()) {
                    String s = new String(re.nextRecord());
                    s = Network.win1251ToUTF(s);
                    if (s.length() > 0) {
                        String indexStr = "";
                        String value = "";
                        boolean inDigit = true;
                        int i;
                        // Only the first colon splits the index from the text, because inDigit
                        // stays false afterwards; "4:a:b" gives index "4" and text "a:b".
                        for (i = 0; i < s.length(); i++) {
                            if (s.charAt(i) == ':' && inDigit == true) {
                                inDigit = false;
                                i++;
                            }
                            if (inDigit) {
                                indexStr += s.charAt(i);
                            } else {
                                value += s.charAt(i);
                            }
                        }
                        // Empty texts are saved as "<null>", so this turns them back into empty
                        // strings.
                        if (value.equals("<null>")) {
                            value = "";
                        }
                        i = Integer.parseInt(indexStr);
                        // Record 0 carries the version in its text part; a non-numeric version
                        // throws, and the exception is swallowed below.
                        if (i == 0) {
                            version = Integer.parseInt(value);
                        } else {
                            ListItem li = new ListItem();
                            // Stored indexes are list positions plus one, so ID becomes the
                            // 0-based position; record "3:Ок" gives ID 2.
                            li.ID = i - 1;
                            li.name = value;
                            // если элемент не последний, то вставляем
                            // его в позицию, соответствующую его ID
                            if (vec.size() > 0) {
                                // Inserts before the first item with a larger ID, or appends, so
                                // vec stays sorted by ID whatever order the records arrive in; an
                                // equal ID goes after its twin. With IDs 0 and 2 present, ID 1
                                // lands between them.
                                for (int k = 0; k < vec.size(); k++) {
                                    if (((ListItem) vec.elementAt(k)).ID > li.ID) {
                                        vec.insertElementAt(li, k);
                                        break;
                                    } else {
                                        if (k == (vec.size() - 1)) {
                                            vec.addElement(li);
                                            break;
                                        }
                                    }
                                }
                            } else {
                                vec.addElement(li);
                            }
                            // проверяем, есть ли последний элемент спецсимвол "..."
                            if (value.equals("...")) {
                                hasEmptyTpl = true;
                            }
                        }
                    }
                }
            } finally {
                rs.closeRecordStore();
                // This runs even when parsing stops part-way, so the records read so far are still
                // applied. An added "..." item gets ID size+1, so three stored texts give it ID 4.
                if (!hasEmptyTpl && vec.size() > 0) {
                    ListItem li = new ListItem(vec.size() + 1, new String("..."));
                    vec.addElement(li);
                }
                // Stored records replace the defaults only when at least one was read; otherwise
                // the built-in list set earlier stays.
                if (vec.size() >= 1) {
                    super.list.setSize(0);
                    setList(vec);
                }
                updateList();
                repaint();
            }
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Rewrites the store from scratch: "0:version" first, then one "position:text" record per item
     * in list order, counting from 1. Item IDs are not stored, so a reload renumbers items by
     * position; version 2 with items "Да" and an empty text gives "0:2", "1:Да", "2:<null>".
     */
    public void saveTemplates() {
        try {
            RecordStore.deleteRecordStore("TMDriverMessages");
            RecordStore rs = RecordStore.openRecordStore("TMDriverMessages", true);
            try {
                String s = "0:" + Integer.toString(version);
                // The version record is plain digits, so its byte count equals s.length().
                rs.addRecord(s.getBytes(), 0, s.length());
                for (int i = 0; i < super.list.size(); i++) {
                    String str = ((ListItem) super.list.elementAt(i)).getName();
                    // An empty text is written as "<null>", which loadTemplates maps back to
                    // empty.
                    if (str.length() == 0) {
                        str = "<null>";
                    }
                    str = Integer.toString(i + 1) + ":" + str;
                    byte b[] = new byte[str.length()];
                    Network.UTFToWin1251(b, 0, str);
                    rs.addRecord(b, 0, b.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }
    }
}
