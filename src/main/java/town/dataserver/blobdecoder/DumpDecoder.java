/*
 * Turns a compressed dump blob into a list of decoded events. buildEventListFromFile decompresses
 * the blob and lets the subclass prepare the buffer. It validates and counts the chain of 20-byte
 * section headers, then rebuilds each entry with a 12-byte length/id/version header. Each entry
 * goes by id and version either to a decoder in this class or to the abstract hooks. The
 * decompressed buffer and the symbol table live only for one run and are cleared at its end. The
 * section walkers (countEntries, getEntryOffset, getEntrySize, getEntryIdAtIndex) share one stride
 * rule, so any change to the section layout must be made in all of them.
 */
package town.dataserver.blobdecoder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Pattern;

import town.dataserver.tools.DataFormat;
import town.dataserver.tools.AclKeyChecker;

// Base class for the decoders of DDS dumps, which consist of a sequence of sections
public abstract class DumpDecoder extends Decoder
{
  /**
   * When true, validateEntries prints the offset, id, sub id and length of every section it visits
   * to standard output.
   */
  public static boolean DEBUG = false;

  /**
   * Time base used by calculateDumpTime and by the header's slot 4; zero selects the LTO time
   * format with no base instead of the since-1970 format.
   */
  public long timeSince1970 = 0;
  static final int blockSize = 64;
  /**
   * Size of each section header: the id is at +4, the sub id at +6 and the body length at +8, and
   * the next section starts at i + length + 20.
   */
  static final int headerLength = 20;
  /**
   * Position of the entry-count field inside an id 28 section, relative to the section start; the
   * table of 8-byte (offset, size) pairs follows 4 bytes later.
   */
  int entryBaseOffset = 0;
  /**
   * Added to every offset that getEntryOffset reads from an id 28 section's table.
   */
  int dataOffsetAdjust = 0;
  /**
   * Distance from the start of an entry whose first short is 0x100 to the 16-character product
   * name that buildHeaderEvent puts in slot 9.
   */
  int nameOffset = 0;
  
  /**
   * Loaded lazily by getSymbols and set back to null at the end of each buildEventListFromFile
   * run, so every run reloads it.
   */
  protected DumpDecoderSymbols symbols = null;

  /**
   * Holds data only between decompression and the end of buildEventListFromFile; getDataBuffer
   * returns null before and after a run.
   */
  private byte [] dataBuffer; // decompressed dump data
  Calendar calendar = Calendar.getInstance();

  /**
   * countEntries and validateEntries stop walking once the counted entries exceed this value.
   */
  static final int maxEntryCount = 500;

  DumpDecoder(Blob b)
  {
    super(b);
  }

  /**
   * Receives each non-GLOB entry not taken by a special decoder; data is the rebuilt entry, offset
   * is 12 and length excludes the 12-byte header.
   */
  abstract void addDumpEntry(LinkedList list, byte[] data, int offset, int length, int id, int version);

  /**
   * Called with the whole rebuilt entry for id 0x100, version 0x103, after the entry itself has
   * been added.
   */
  abstract void decodeFrameList(LinkedList list, byte[] buffer, int start);

  /**
   * Called for id 0x110, version 0x103, after the entry has been added.
   */
  abstract void buildSubListFromTrace(LinkedList list, byte[] buffer, int start);

  /**
   * Called for every id 0x105 entry whatever its version.
   */
  abstract void buildSubListFromLog(LinkedList list, byte[] buffer);

  /**
   * Runs once on the freshly decompressed buffer, before validation and counting, so changes it
   * makes in place are seen by every later walk.
   */
  abstract void prepareBuffer(byte[] buffer);
  
  void resetState(int reason) {}

  /**
   * Decompresses the dump, walks over all entries and builds the event list.
   */
  @Override
  public LinkedList buildEventListFromFile(byte[] buf)
  {
    // Events are collected here; the decoders below add to it at the front or the back, and
    // sortEventList orders it at the end.
    LinkedList eventList = new LinkedList();

    // The decompressor is kept until the end because hasEmbeddedDump is asked about the same
    // buffer after all entries are decoded.
    DumpCompressedFileDecoder decoder = new DumpCompressedFileDecoder();
    dataBuffer = decoder.decode(buf); // Decompress HERE
    // Must run before validateEntries and countEntries, which read the section headers it may
    // rewrite.
    prepareBuffer(getDataBuffer());
   
    long offset = 0;

    // Index -1 stands for the dump header, so the first pass only builds the header event and
    // entries 0 to cnt-1 follow; at most cnt+1 passes run.
    int n = -1;
    // Only adds structure findings to the summary; decoding goes on even when it reports failures.
    validateEntries(getDataBuffer());
    int cnt = countEntries(getDataBuffer());
    while ( (offset < getDataBuffer().length)
    		&& (n < cnt)
    		) 
    {
      int entryVersion = 0;
      int blobId;
      int entryID;
      byte[] entry;
      if (n == -1)
      {
        buildHeaderEvent(eventList, getDataBuffer());
      }
      else
      {
        // Each of these three lookups walks the section chain from the start, so the cost grows
        // with the square of the entry count.
        offset = getEntryOffset(getDataBuffer(), n);
        int len = getEntrySize(getDataBuffer(), n);
        entryID = getEntryIdAtIndex(getDataBuffer(), n);

        // A single bad entry stops the whole loop, but the header, sort and summary steps after
        // the loop still run on the entries decoded so far.
        if ( (offset + len > getDataBuffer().length)
          || (len < 0)
          || (offset < 0))
        {
          addSummary(DumpEntry.LABEL_DECODING_BINARY, DumpEntry.STATUS_FAILED,
              "Invalid element size (" + len
              + ") detected at offset " + Integer.toHexString((int) offset));
          System.out.println("buildEventListFromDumpFile() Corrupted Dump, entry incomplete");
          break;
        }
        else
        {
          len += 12; // room for the 12 byte header written below
          try
          {
            // If the declared size cannot be allocated, the loop ends quietly with the entries
            // decoded so far.
            entry = new byte[len];
          }
          catch (java.lang.OutOfMemoryError e)
          {
            break;
          }
          // GLOB elements (ID 0x1C) carry their tag in the data field
          if(entryID != 0x1C)
          {
              // is not a GLOB
              blobId = entryID + 0xD00000;
          } 
          else{ // is a GLOB
              // A GLOB takes its tag from the first two bytes of its data, so ids such as 0x105
              // used below come from the data, not from the section.
              blobId = DataFormat.getValueAsShortMoto(getDataBuffer(), (int) offset);
          }

          // The comparisons below are written as tag - 0x30000000. For example, GLOB tag 0x105
          // becomes 0x105 - 0x30000000 and matches the 0x105 branch. A plain section with id 0x05
          // becomes 0xD00005 - 0x30000000 and matches none of the GLOB tags.
          blobId = blobId - 0x30000000;
          // For a plain section getEntryOffset returns the position of its id field, so offset + 2
          // is the section's sub id and that becomes the version.
          entryVersion = DataFormat
              .getValueAsShortMoto(getDataBuffer(), (int) offset + 2);

          // Rebuilt header: bytes 0-3 hold the total length including these 12 bytes, 4-7 the
          // adjusted blob id and 8-11 the version; data starts at 12.
          int dpos = 0;
          DataFormat.setUnsignedLONG(len, entry, dpos);  // index 0h -3h
          dpos += 4;  // pos 4h
          DataFormat.setUnsignedLONG(blobId, entry, dpos); // index 4h-7h
          dpos += 4;  // pos 8h
          DataFormat.setUnsignedLONG(entryVersion, entry, dpos); // index 8h-Bh
          int i = 0;
          dpos = 12;
          // The bounds check above ensures offset + len - 12 fits in the buffer, so this copies
          // the whole body and leaves offset just past the entry.
          while ( (i < len - 12) && (offset < getDataBuffer().length))
          {
            entry[dpos] = getDataBuffer()[ (int) offset];
            i++;
            dpos++;
            offset++;
          }

          try
          {
            // A library log of id 0x11, version 0x11 with no body gets both values set to
            // Integer.MAX_VALUE, so no tag branch below matches it. Otherwise convertLibraryLog
            // reshapes its ring buffer, and len follows the new array.
            if (blobId == 0x11 - 0x30000000 && entryVersion == 0x11)
            {
              if (len == 12)
              {
                blobId = Integer.MAX_VALUE;
                entryVersion = Integer.MAX_VALUE;
              }
              else
              {
                entry = convertLibraryLog(entry);
                len = entry.length;
              }
            }

            // Entries with tag 0x06 are added only by CartridgeMemoryDecoder and only when they
            // carry data; for every other decoder this branch drops them.
            if (blobId == 0x06 - 0x30000000)
            {
              if (this instanceof CartridgeMemoryDecoder && len > 12)
              {
                addBlobEntry(eventList, entry, 12, len - 12, blobId,
                    entryVersion);
              }
            }
            else if (blobId == 0x103 - 0x30000000 && entryVersion == 0x100
                && AclKeyChecker.contains(50, blob.ACLKeyList))
            {
              // Printf traces need ACL key 50. The 28 passed here, plus the 12 added inside,
              // places the record ring at byte 40 of the rebuilt entry.
              decodeKerPrintf("KER PRINTF", eventList, entry, 28);
            }
            else if (blobId == 0x14C - 0x30000000 && AclKeyChecker.contains(20, blob.ACLKeyList))
            {
              // Tag 0x14C is decoded as a printf trace for any version, but only with ACL key 20.
              decodeKerPrintf("LOG EVENTF", eventList, entry, 28);
            }
            else if (blobId == 0x14 - 0x30000000 && entryVersion == 0
                && AclKeyChecker.contains(20, blob.ACLKeyList))
            {
              // The library trace is shown only to holders of ACL key 20 and only for version 0.
              decodeLibTrace(eventList, entry, 28);
            }
            else if (blobId == 0x5A - 0x30000000 && entryVersion == 0
                && this instanceof FibreDumpDecoder)
            {
              // The whole entry, header included, goes to decodeFibreFrames; this class's version
              // of it is empty.
              decodeFibreFrames(eventList, entry, 0, entry.length, blobId, entryVersion);
            }
            else
            if (entryID != 0x1c)
            {
                // Plain sections go to the subclass hook, while GLOB entries that no branch took
                // are stored as blob fields.
                addDumpEntry(eventList, entry, 12, len - 12, blobId,
                             entryVersion);
            }
            else
            { // adds the GLOB Entry as Blob field to the els list
              addBlobEntry(eventList, entry, 12, len - 12, blobId,
                           entryVersion);
            }

            // sub entries decoded from the entry data
            if (blobId == 0x101 - 0x30000000 && entryVersion == 0x103)
            {
              // The sub-list steps run in addition to the add above. Any exception thrown from
              // here up to the add marks just this entry as incomplete, and the loop goes on with
              // the next one.
              buildSubListFromCartrigdeMemory(eventList, entry, 0x28);
            }
            if (blobId == 0x100 - 0x30000000 && entryVersion == 0x103)
            {
              decodeFrameList(eventList, entry, 0);
            }
            if (blobId == 0x110 - 0x30000000 && entryVersion == 0x103)
            {
              buildSubListFromTrace(eventList, entry, 0);
            }
            if (blobId == 0x105 - 0x30000000)
            {
              buildSubListFromLog(eventList, entry);
            }
            if (blobId == 0x107 - 0x30000000)
            {
              buildSubListFromModeSense(eventList, entry);
            }
          }
          catch (Exception e)
          {
            addSummary(DumpEntry.LABEL_DECODING_BINARY, DumpEntry.STATUS_FAILED, "Entry " + n + " incomplete");
          }
        } // else

      } // else of if n == -1
      n=n+1;
    } // end while over all entries

    // The first call, at n == -1, saw an empty list. This second call can read the VPD, cartridge
    // and mode sense events decoded from the entries, and it refills an existing event named DUMP
    // Header instead of adding another.
    buildHeaderEvent(eventList, getDataBuffer());
    adjustStringLength(eventList);
    sortEventList(eventList);
    // find out whether there is another Dump stored inside...

    LinkedList nested = findAllDescriptors(-0x30000000, 0xED);
    // The note about a nested dump is added only when a descriptor for id -0x30000000, sub id 0xED
    // exists and the decompressor also finds an embedded dump.
    if ( (nested != null) && (nested.size() > 0))
    {
      if (decoder.hasEmbeddedDump(getDataBuffer()))
      {
        String embeddedDumpStr = "Dump has a nested Entry";
        // Note layout: a 4-byte length, then one byte per character of the text.
        byte[] dat = new byte[embeddedDumpStr.length() + 4];
        DataFormat.setUnsignedLONG(embeddedDumpStr.length(), dat, 0);
        for (long i = 0; i < embeddedDumpStr.length(); i++)
        {
          dat[ (int) i + 4] = (byte) embeddedDumpStr.charAt( (int) i);
        }
        addBlobEntry(eventList, dat, 0, dat.length, -0x30000000, 0xED);
      }
    }
    
  // Frees the decompressed data and the symbols; any later getDataBuffer call returns null until
  // the next run.
  dataBuffer = null;
  symbols = null;
  
  addSummary(DumpEntry.LABEL_DECODING_BINARY, DumpEntry.STATUS_PASSED , "Passing complete "+eventList.size()+" eventlist elements");
  buildSummaryEvent(eventList);
    return eventList;
  }

	/**
	 * Creates and initializes the symbol table on first use in a run; it stays cached until
	 * buildEventListFromFile clears it.
	 */
	protected DumpDecoderSymbols getSymbols() {
		if (symbols == null) {
			symbols = new DumpDecoderSymbols();
			symbols.initialize(this);
		}
		return symbols;
	}
  // ------------------------------
  // formats seconds since 2001-01-01 02:00:00 GMT plus a fraction
  protected String formatDumpTime(int secsince2001, int milisecondsSinceSec)
  {
    // Parses the reference time 2001-01-01 02:00:00 in Etc/GMT, adds the seconds, and formats the
    // result in the same zone. For example, 3600 seconds and 5 ms give "2001-01-01 03:00:00.005".
    // The 1000L keeps the multiplication in long, and milliseconds are not range-checked, so 1234
    // prints as ".1234".
    String dumptime = "";
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    df.setTimeZone(TimeZone.getTimeZone("Etc/GMT"));
    long epochTime = 0;
    Date mDate = null;
    try
    {
        mDate = df.parse("2001-01-01 02:00:00");
        epochTime = mDate.getTime();
    }
    catch (ParseException e)
    {
        // The reference string is fixed, so this empty result appears only if parsing of that
        // constant fails.
        return dumptime;
    }
    mDate.setTime(secsince2001 * 1000L + epochTime);
    dumptime = df.format(mDate);
    
    return dumptime + String.format(".%03d", milisecondsSinceSec);
  }


  
  //--------------------------------------------------------------------------------------------------------
  private void decodeLibTrace(LinkedList eventList, byte entry[], int dataOffset)
  {
    // decodeLibTrace reads a ring of fixed-length trace records and writes all of them as one
    // formatted text into a single event element.
    StringBuffer summary = new StringBuffer("\n");
    Event eLog = new Event(this);
    eLog.setEventName("LDI Trace");
    // The event is added first and removed again if the ring header is invalid; its tree index is
    // the list size after adding.
    eventList.addFirst(eLog);
    eLog.setEventTreeIndex(eventList.size());
    EventElement eeMain = new EventElement("Decoded Data");
    eLog.addEventElement(eeMain);
    addSummary(DumpEntry.LABEL_ADDING_EVENTLIST, DumpEntry.STATUS_PASSED, eLog.getEventName());

    // Ring header in the rebuilt entry: record count at 24, record length at 28 and index of the
    // newest record at 32.
    int recordCount = DataFormat.getValueAsIntMoto(entry, 24);
    int recordLength = DataFormat.getValueAsIntMoto(entry, 28);
    int lastRecord = DataFormat.getValueAsIntMoto(entry, 32);

    // Only a newest index above the count is rejected; it removes the event just added.
    if (recordCount < lastRecord)
    {
      eventList.remove(eLog);
      addSummary(DumpEntry.LABEL_DECODING_BINARY, DumpEntry.STATUS_FAILED,
                 "LibTrace structure invalid");
      System.out.println("decodeLibTrace() LibTrace structure invalid");

      return;
    }

    String strDumpTime = "";
    // Gen6 decoders read the dump time at 0x10 as an LTO time using timeSince1970. The others take
    // seconds at 16 and milliseconds at 20 through formatDumpTime.
    if (this instanceof DumpDecoder3580Gen6)
    {
        ((DumpDecoder3580Gen6) this).calculateDumpTime(entry, 0x10);
    	strDumpTime = DataFormat.getValueAsLtoTime(entry, 0x10, timeSince1970);
    }
    else{
        strDumpTime = formatDumpTime(DataFormat.getValueAsIntMoto(entry, 16),
            DataFormat.getValueAsIntMoto(entry, 20));
    }

    summary.append(formatLine("Time", strDumpTime, 20));
    summary.append(formatLine("RecCount", String.valueOf(recordCount), 20));
    summary.append(formatLine("RecLength", String.valueOf(recordLength), 20));
    summary.append(formatLine("LastRecord", String.valueOf(lastRecord), 20));

    summary.append("\n");

    // Records start 12 bytes past dataOffset; with the caller's 28 that is byte 40.
    int offset = 12 + dataOffset;
    int index;

    // records of these decoders start with an additional 8 bytes
    int tagOffset = 0;

    // Output starts at the oldest record, the one after the newest. With 4 records and newest
    // index 1, the order is 2, 3, 0, 1; a newest index of 3 or more starts at 0.
    if (lastRecord >= recordCount - 1)
    {
      index = 0;
    }
    else
    {
      index = lastRecord + 1;
    }

    // Records of these decoders carry 8 extra bytes before the time, so the time, tag and fields
    // are all shifted by tagOffset.
    if ( (this instanceof DumpDecoder3580Gen6)
        || (this instanceof VpdBlobDecoder))
    {
      tagOffset = 8;
    }

    for (int j = 0; j < recordCount; j++)
    {
      // Example: index 2, record length 64 and base 40 give a record at byte 168.
      int recOffset = index * recordLength + offset;
      String dumpTimeStr = "";
      if (this instanceof DumpDecoder3580Gen6)
      {
          dumpTimeStr = ((DumpDecoder3580Gen6) this).calculateDumpTime(entry,
          recOffset + tagOffset);
      }
      else if(this instanceof VpdBlobDecoder){
          dumpTimeStr = ((VpdBlobDecoder) this).calculateDumpTime(entry,
                          recOffset + tagOffset);
    	  
      }
      else
      {
          dumpTimeStr = formatDumpTime(DataFormat.getValueAsIntMoto(entry, recOffset), DataFormat.getValueAsIntMoto(entry, recOffset+4));
      }

      summary.append(formatLine("**** LDI Trace", dumpTimeStr, 30));

      // The 4-byte tag is read as hex text, and a single leading '0' is dropped before it is
      // looked up under _KEYS_LIBTRACE.
      String tag = DataFormat.getMOTOVARHEX(entry,
          recOffset + 8 + tagOffset, 4);
      summary.append(formatLine("", "tag=" + tag, 30));

      if (tag.startsWith("0"))
      {
        tag = tag.substring(1, tag.length()); // remove leading '0'
      }

      String traceID = getSymbols().getKeyStringByStartString("KEY1=_KEYS_LIBTRACE", tag);

      // Records whose tag has no trace id show only their time and tag.
      if (traceID != null)
      {
        String[] data = getSymbols().getValuesForKey("KEY1=" + traceID);
        if (data == null)
        {
          // With no format list, the record body is dumped as hex: recordLength - 8 bytes, or the
          // full length when that would be zero or less.
          int size = recordLength - 8;
          if (size <= 0)
          {
            size = recordLength;
          }
          summary.append("  UNKNOWN TRACE\n");
          summary.append(formatLine("size",
                                    size + " (" + traceID + ")", 30));
          summary.append(formatLine("0x00000000",
                                    DataFormat.getBINARY(entry,
              recOffset + 8 + tagOffset, size), 30));
        }
        else
        {
          // data[0] is skipped. Each further line holds a byte offset, a length and a description,
          // and the description's first character selects the output form.
          for (int k = 1; k < data.length; k++)
          {

            String formatline = data[k];
            StringTokenizer field = new StringTokenizer(formatline);

            if (field.countTokens() < 3)
            {
                continue;
            }

            // The tokenizer's delimiter is changed on each call, so the third call takes the whole
            // rest of the line as the description.
            int offs = Integer.parseInt(field.nextToken("   "));
            int len = Integer.parseInt(field.nextToken(" "));
            // A field reaching past the body is cut to fit. For example, offset 50 and length 8 in
            // a 64-byte record (body 56) become length 6.
            if (offs+len>(recordLength-8)) {
              len = recordLength - 8-offs; // get maximum value to will fit record
            }
            String description = field.nextToken("\n").trim();
            // A bare "T" or a "T " prefix prints the rest of the line as a heading and reads no
            // data.
            if ((description.startsWith("T "))
                || ((description.startsWith("T")) && (description.length() ==
                1)))
            {
              summary.append(description.substring(1, description.length()) +
                             "\n");
              continue;
            }
            // "s" fields print as quoted fixed strings, "h" and "u" fields as hex, and lines
            // starting with "' " print nothing.
            if (description.startsWith("s "))
            {
              summary.append(formatLine(description.substring(1, description.length()).trim(),
                                        "'" + DataFormat.getFixedString(entry,
                  recOffset + 8 + tagOffset + offs, len) + "'", 30));
              continue;
            }
            if (description.startsWith("' "))
            {
              description.replaceAll("'", "");
              continue;
            }
            if (description.startsWith("h "))
            {
              summary.append(formatLine(description.substring(1, description.length()).trim(),
                                        DataFormat.getBINARY(entry,
                  recOffset + 8 + tagOffset + offs, len), 30));
              continue;
            }
            if (description.startsWith("u "))
            {
              summary.append(formatLine(description.substring(1, description.length()).trim(),
                                        DataFormat.getBINARY(entry,
                  recOffset + 8 + tagOffset + offs, len), 30));
              continue;
            }

            // Any other description is a format token followed by a label.
            StringTokenizer field2 = new StringTokenizer(description);

            if (field2.countTokens() >= 2)
            {
              String formatUsage = field2.nextToken(" ").trim();
              String sdesc = field2.nextToken("\n").trim();

              // An "@" token names a symbol key. The field value, either a hex integer or a bit
              // slice of its first byte, is shown as the symbol text found for that value.
              if (formatUsage.indexOf("@") != -1)
              {
                String datakey = "KEY1=" + formatUsage.substring(formatUsage.
                    indexOf("@") + 1);
                String value = "0";

                if (formatUsage.indexOf(">") != -1)  // bit wise access
                {
                	// The bit slice takes the single digit before '>' as the mask and the one
                	// after as the shift. For "3>4@K" and byte 0xB4, (180 >> 4) & 3 gives 3.
                	String extractShift = formatUsage.substring(formatUsage.indexOf(">")+1, formatUsage.indexOf(">")+2);
                	String extractMask = formatUsage.substring(formatUsage.indexOf(">")-1, formatUsage.indexOf(">"));
                    value = String.valueOf((Integer.parseInt(DataFormat.getUCHAR(entry,
                                                     recOffset + 8 + tagOffset + offs)) 
                                                     >>  Integer.parseInt(extractShift) )
                                                     & Integer.parseInt(extractMask) & 0x000000FF);

                } else {
                    value = Integer.toHexString(Integer.parseInt(DataFormat.getMOTOVARINT(entry, recOffset + 8 + tagOffset + offs, len)));
                }

                summary.append(formatLine(sdesc,
                                          getSymbols().getKeyStringByStartString(datakey, value), 30));
                continue;
              }

              // A token ending in "u" with '>' but no '@' prints the bit slice in decimal. For
              // "7>2u" and byte 0xB4, (180 >> 2) & 7 gives 5.
              if (formatUsage.endsWith("u") && formatUsage.indexOf(">") != -1)
              {
            	  	String extractShift = formatUsage.substring(formatUsage.indexOf(">")+1, formatUsage.indexOf(">")+2);
	            	String extractMask = formatUsage.substring(formatUsage.indexOf(">")-1, formatUsage.indexOf(">"));
                  summary.append(formatLine(sdesc,
                                            String.valueOf((Integer.parseInt(DataFormat.getUCHAR(entry,
                                                    recOffset + 8 + tagOffset + offs)) >>  Integer.parseInt(extractShift)) & Integer.parseInt(extractMask)),
                                            30));
              }
            }
          }
        }
      }
      summary.append("\n");
      // Wraps from the last slot back to 0, so exactly recordCount records are printed.
      if (index != recordCount - 1)
      {
        index++;
      }
      else
      {
        index = 0;
      }
    }
    eeMain.addToList(summary.toString()); // add all content
  }

  //------------------------------------------------------------------------------------------------------
  private String formatLine(String firstStr, String secondStr, int region)
  {
    // Pads the label with spaces to the given width, then appends ": ", the value and a newline.
    // ("Time", "x", 20) gives "Time" with 16 spaces then ": x". Labels longer than the width are
    // not cut.
    String oneLine = new String();
    oneLine = firstStr;

    for (int i = firstStr.length(); i < region; i++)
    {
      oneLine += " ";
    }
    oneLine += ": ";
    oneLine += secondStr;
    oneLine += "\n";

    return oneLine;
  }

  //------------------------------------------------------------------------------------------------------
  private void decodeKerPrintf(String strName, LinkedList eventList, byte entry[],
                               int dataOffset)
  {
    // decodeKerPrintf builds one event from a printf ring, reading it in one of two layouts chosen
    // by the record length.
    Event eLog = new Event(this);
    eLog.setEventName(strName);
    EventElement eeMain = new EventElement("Traces");
    EventElement eeTimestamp = new EventElement("Time (sec)          ;");
    int recordCount = DataFormat.getValueAsIntMoto(entry, 24);
    int recordLength = DataFormat.getValueAsIntMoto(entry, 28);
    int lastRecord = DataFormat.getValueAsIntMoto(entry, 32);
    // A newest index above the count aborts before the event is added, so nothing from this entry
    // appears in the list.
    if (recordCount < lastRecord)
    {
      addSummary(DumpEntry.LABEL_DECODING_BINARY, DumpEntry.STATUS_FAILED,
                 "KERPrintf structure invalid");
      System.out.println("decodeKERPrintf() KERPrintf structure invalid");
      return;
    }
    int offset = 12 + dataOffset; // offset page header(2,4)+size- field(4,8)
    int index;

    // Same oldest-first start as in decodeLibTrace; only the 80-byte layout below uses it.
    if (lastRecord >= recordCount - 1)
    {
      index = 0;
    }
    else
    {
      index = lastRecord + 1;
    }
    
    // Any length other than 80 is read as back-to-back 96-byte entries, not as a ring. Each entry
    // has a time at +2 and 80 characters of text at +15. An entry is kept only when its trimmed
    // text is not empty and its time text is longer than 4 characters.
    if (recordLength != 80)
    {
      String strTime = "";
      int lenOfEntry = 96;
      for (int i = 12 + dataOffset; i + lenOfEntry <= entry.length; )
      {
        String tempKlog = DataFormat.getFixedString(entry, i + 15, 80);
        tempKlog = tempKlog.replaceAll("\n", ""); // remove all Cr
        // Line breaks are removed and backslashes become spaces, so each message stays on one line
        // in the list.
        tempKlog = tempKlog.replace("\\", " ");
        tempKlog = tempKlog.trim();
        strTime = calculateDumpTime(entry, i + 2);
        if ( (tempKlog.length() > 0) && (strTime.length() > 4))
        {
          eeMain.addToList(tempKlog);
          eeTimestamp.addToList(strTime);
        }
        i += lenOfEntry;
      }
      // Only this layout has a timestamp column; its values line up with the messages because both
      // are added together.
      eLog.addEventElement(eeTimestamp);
    }
    else
    {
      for (int j = 0; j < recordCount; j++)
      {
        int recOffset = index * recordLength + offset;
        // The 80-byte layout prints recordCount records oldest first, with carriage returns and
        // line feeds removed and no time.
        eeMain.addToList(DataFormat.getFixedString(entry, recOffset, recordLength)
                         .replaceAll("\n", "")
                         .replaceAll("\r", ""));

        if (index != recordCount - 1)
        {
          index++;
        }
        else
        {
          index = 0;
        }
      }
    }
    eLog.addEventElement(eeMain); // add all content
    eLog.setRepeatOffset(0); // we dont want collect this entries!
    // The tree index is the list size before adding here, whereas decodeLibTrace sets it after
    // adding.
    eLog.setEventTreeIndex(eventList.size());
    eventList.addFirst(eLog);
    addSummary(DumpEntry.LABEL_ADDING_EVENTLIST, DumpEntry.STATUS_PASSED, eLog.getEventName());
  }
  //------------------------------------------------------------------------------------------------------

  private byte[] convertLibraryLog(byte[] entry)
  {
    // convertLibraryLog rebuilds a library log ring so its records lie in order and each carries a
    // length field. The ring needs 8-byte slots and a newest index not above the count; otherwise
    // the entry is returned unchanged.
    int recordCount = DataFormat.getValueAsIntMoto(entry, 24);
    int recordLength = DataFormat.getValueAsIntMoto(entry, 28);
    int lastRecord = DataFormat.getValueAsIntMoto(entry, 32);
    if ( (recordLength != 8) || !(recordCount >= lastRecord))
    {
      addSummary(DumpEntry.LABEL_DECODING_BINARY, DumpEntry.STATUS_FAILED,
                 "Library structure invalid");
      System.out.println("convertLibraryLog() Library structure invalid");
      return entry;
    }

    int entryHeaderLength = 10;
    int offset = 12;
    int headersize = 24;
    // Room for each of the recordCount slots plus 10 extra bytes per slot.
    byte convertedEntries[] = new byte[recordCount * (recordLength +
                                                   entryHeaderLength)];
    byte ringData[] = new byte[(recordCount * recordLength * 3)];
    // the ring buffer is stored twice in a row to read over its end
    for (int i = 0; i < recordCount * recordLength; i++)
    {
      // The ring of recordCount * 8 bytes from byte 36 is written twice in a row, so a record that
      // wraps past the end can be read straight on. The last third of the array stays zero.
      ringData[i] = entry[offset + headersize + i];
      ringData[ (recordCount * recordLength) + i] = ringData[i];
    }
    // Sizes are read 12 bytes past a record position (the offset term), and the search starts just
    // after the newest record's padded size.
    int startpos = lastRecord * recordLength;
    int syncpos = 0;
    int paddedSize = getPaddedSize(ringData, startpos + offset);
    int searchstart = startpos + paddedSize;

   /**
    * Search for the first log entry which is followed by a chain of valid entries
    */
   for (int i = 0; i < 255; i += 4)
   {
	   // Up to 64 candidate positions in 4-byte steps are tried. A candidate is taken when its
	   // size is from 1 to 254 and at least 9 of the next 10 chained sizes lie from 1 to 255. If
	   // no candidate passes, syncpos stays 0.
	   int size = getPaddedSize(ringData, searchstart + offset + i);
	   if (size > 0 && size < 255){
		   int chainpos = searchstart + size + i;
		   int validCount;
		   for (validCount = 0; validCount < 10; validCount++) {
		           int next = getPaddedSize(ringData, chainpos + offset);
		           if (next <= 0 || next > 255) {
		               break;
	               }
		           chainpos += next;
          }

         // validCount reaches 9 or 10 only when that many consecutive chained sizes were in range.
         if (validCount >= 9) {
               syncpos = searchstart + i;
			   break;
		   }
	   }      
    }
   int readpos = syncpos;
   paddedSize = getPaddedSize(ringData, readpos + offset);
   /**
    * copy the entries and insert a length field behind the first 8 bytes of each
    */
    int pos = 0;
	// Copying stops at a size outside 1 to 254, or once one full ring length past the sync
	// position has been read.
	while ((paddedSize > 0) && (paddedSize < 255)
		   && (readpos < syncpos + recordCount*recordLength)
		   )
	{
      // Each output record is its first 8 bytes, then a 4-byte length whose first byte is
      // entrySize - 8 and whose other bytes are zero, then bytes 8 to entrySize - 1.
      for (int i = 0; i < entryHeaderLength - 2; i++) // copys first 8 bytes
      {
        convertedEntries[pos] = ringData[readpos + i];
        pos++;
      }

      int entrySize = DataFormat.getValueAsIntMoto(ringData, readpos + offset);
      convertedEntries[pos] = (byte) (entrySize - 8); // length
      pos++;
      convertedEntries[pos] = 0; // length
      pos++;
      convertedEntries[pos] = 0; // length
      pos++;
      convertedEntries[pos] = 0; // length
      pos++;

      for (int i = 8; i < entrySize; i++)
      {
        convertedEntries[pos] = ringData[readpos + i];
        pos++;
      }
      // Moving on by the padded size skips the fill bytes. For example, an entry of size 13
      // advances by 16.
      readpos += paddedSize;
      paddedSize = getPaddedSize(ringData, readpos + offset);
    }

    // create output buffer of converted data
    byte converted[] = new byte[offset + headersize + pos];
    // Bytes 12-35 of the old header are copied back, while bytes 0-11 stay zero; the caller takes
    // the new array's length as the entry length.
    for (int i = 0; i < headersize; i++)
    {
    	converted[offset + i] = entry[offset + i]; // write header back
    }
    for (int i = 0; i < pos; i++)
    {
      converted[offset + headersize + i] = convertedEntries[i]; // write converted entries
    }

    return converted;
  }

  /**
   * Finds where entry n starts by walking the sections. A plain section is one entry and starts at
   * its id field, i + 4. An id 28 section holds a count of entries and a table of 8-byte (offset,
   * size) pairs; the table entry for n's position within the section gives the start.
   */
  protected int getEntryOffset(byte [] entries, int n)
  {

    int len = 0;
    int offset2 = 0;
    int dataOffset = 0;

    long id=0;
    int i = 0;
    int offsetTag = 0;
    // Sub id 1 moves an id 28 section's count and table 4 bytes further, and the same 4 bytes are
    // added to the offset returned.
    for (i = 0; i < entries.length - headerLength-8; i = i+len+headerLength)
    {
      len = DataFormat.getValueAsIntMoto(entries, i+8);
      id = DataFormat.getValueAsShortMoto(entries,i+4);
      dataOffset = 0;
      offsetTag = DataFormat.getValueAsShortMoto(entries,i+6);
      if (id==28){
    	if (offsetTag == 1)
    		dataOffset = 4;
        offset2 = offset2 + DataFormat.getValueAsIntMoto(entries, i+entryBaseOffset+dataOffset);
      }else if (++offset2 > n) {
        return i + 4;
      }

      if (offset2>n){
    	  break;
    	  }
      if (id==0x0B){
        addSummary(DumpEntry.LABEL_DECODING_BINARY, DumpEntry.STATUS_FAILED,
                "for Entry " + n + "Unexpected end for Dump detected");
        break;
      }

    }
    // Example: a plain section (entry 0), then an id 28 section with count 3. For n = 2 the
    // running total reaches 4, so the local index is 2 - (4 - 3) = 1, and the offset is read from
    // the second pair.
    offset2 = n - (offset2 - DataFormat.getValueAsIntMoto(entries, i+entryBaseOffset + dataOffset));
    return DataFormat.getValueAsIntMoto(entries, i+entryBaseOffset+4+ offset2 *8+dataOffset)+dataOffset+dataOffsetAdjust+i;
  }

  /**
   * Uses the same walk as getEntryOffset. A plain section's size is its length field; inside an id
   * 28 section the size is the second word of the entry's (offset, size) pair. Only positive
   * counts are added here.
   */
  protected int getEntrySize(byte [] entries, int n)
  {

    int len = 0,
      offset2 =0 ,
      dataOffset =0,
      dataSize =0;

    long id, offsetTag=0;
    int i = 0;
    for (i = 0; i < entries.length - headerLength-8; i = i+len+headerLength)
    {
      len = DataFormat.getValueAsIntMoto(entries, i+8);
      id = DataFormat.getValueAsShortMoto(entries,i+4);
      offsetTag = DataFormat.getValueAsShortMoto(entries,i+6);
      dataOffset = 0;
      if (id==28){
        if (offsetTag == 1)
        	dataOffset = 4;
        dataSize = DataFormat.getValueAsIntMoto(entries, i+entryBaseOffset + dataOffset);
        if (dataSize > 0)
          offset2 = offset2 + dataSize;
      }else{
        offset2 = offset2 + 1;
        if (offset2>n){
          return len;
        }
      }
      if (offset2>n){
        break;
        }
      if (id==0x0B)
      {
        addSummary(DumpEntry.LABEL_DECODING_BINARY, DumpEntry.STATUS_FAILED,
                   "for Entry " + n + "Unexpected end for Dump detected");
        break;
      }
    }
    offset2 = n - (offset2 - DataFormat.getValueAsIntMoto(entries, i+entryBaseOffset+dataOffset));
    len = DataFormat.getValueAsIntMoto(entries, i+entryBaseOffset+ 8+offset2 *8+dataOffset); // get length in array for Nth element
    return len;
  }

  /**
   * Returns the offset of the dump start within the buffer.
   */
  public  static int getDumpStartOffset(byte[] buf)
  {
    // Finds where the dump's start block begins; 0 means the buffer start or that no start was
    // found.
    int offset = 0;
    int bufOffset = 0;
    while (offset == 0)
    {
      int entryLength = DataFormat.getValueAsIntMoto(buf, bufOffset + 8);
      int id = DataFormat.getValueAsShortMoto(buf, bufOffset + 4);
      String typeStringDMI = "";
      try{
        // If the first 8 bytes read "EC Level" or start with "em", the data starts at 0 and no
        // sections are walked.
        typeStringDMI = new String(buf, 0, 8);
      }
      catch (Exception strE){
      }
      if ( (typeStringDMI.compareTo("EC Level") == 0) || (typeStringDMI.startsWith("em")))
      {
        offset = 0;
        break;
      }
      // These three characters and the text read above come from fixed positions, not from the
      // current section, so they are the same on every pass. Buffers shorter than 87 bytes make
      // this constructor throw.
      String typeString = new String(buf, 84, 3);
      if (typeString.startsWith("D3I") && (id == 0))
      {
        offset = 20;
        break;
      }
      else
      {
          // The first GLOB section sets the start 40 bytes past it, or 44 when the characters at
          // 84 start with "tc", "tf" or "th". Reaching the end marker 0x0B leaves 0.
          if (id == 0x1c)
          {
            if (typeString.startsWith("tc")
                || typeString.startsWith("tf")
                || typeString.startsWith("th"))
            {
              offset = bufOffset + 44;
            }
            else
            {
              offset = bufOffset + 40;
            }
            break;
          }
          else if (id == 0x0b)
          {
            break;
          }
      }
      // Steps to the next section using the same 20-byte header stride as the other walkers.
      bufOffset = bufOffset + 20 + entryLength;
      
    }

    return offset;
  }

  // Detects the decoder from the product id found in the VPD data

  public  static DumpDecoder getDumpDecoderVersionFromVpdData(Blob currentBlob, byte[] data)
  {
    // Scans for the ASCII text "LTO-" followed by a digit from 1 to 6 and returns the decoder that
    // digit maps to. Other digits, unreadable positions and exceptions just move the scan on; null
    // means no match up to length - 10.
    String productId = "";
    int i = -1;
    while (i++ < data.length - 10)
     {                        
        try
        {
          productId = new String(data, i, 4);
          if (0 != productId.compareTo("LTO-"))
          {
            continue;
          }
          switch ( (char) data[i + 4]){
            case '1':
              return new CartridgeMemoryDecoder(currentBlob);
            case '2':
              return new FixedLayoutDumpDecoder(currentBlob);
            case '3':
              return new LogPageDumpDecoder(currentBlob);
            case '4':
              return new SymbolLogSenseDecoder(currentBlob);
            case '5':
              return new PadRetryDumpDecoder(currentBlob);
            case '6':
              return new DumpDecoder3580Gen6(currentBlob);
            default:
              continue;
          }
        }
        catch (Exception e)
        {
        }
      }
    return null;
  }
  
  /**
   * Rounds the size stored at offset up to a multiple of 8.
   * @param data data attached DUMP
   * @param offset in data where to start reading
   * @return size of padded field
   */
  private int getPaddedSize(byte[] data, int offset)
  {

    // Reads a 4-byte size and rounds it up to the next multiple of 8. For example, 13 gives 16, 16
    // stays 16, and 0 or -5 gives 0.
    int realSize = DataFormat.getValueAsIntMoto(data, offset);
    int filledSize = (realSize + 7) / 8 * 8;

    return filledSize;
  }


  // ------------------------------------------------------------------------------------------
  public static byte[] getLinkLevel(byte[] dmpContent)
  {
    // Returns 12 bytes read from byte 12 of files starting "EC" or "em". Otherwise it reads from
    // byte 84 when bytes 20-21 are "EC", bytes 36-43 start with "PART", or bytes 84-86 are "D3I".
    // The fallback text "NO DUMPFILE!" is also 12 bytes long, so callers cannot tell it apart by
    // length.
    byte[] linkLevel = new byte[12];
    int offset = 0;
    if ( (dmpContent[0] == 'E' && dmpContent[1] == 'C') ||
        (dmpContent[0] == 'e' && dmpContent[1] == 'm'))
    {
      offset = 12;
    }
    else if (dmpContent[20] == 'E' && dmpContent[21] == 'C')
    {
      offset = 84;
    }
    else
    {
      String skeyword = "";
      try
      {
        skeyword = new String(dmpContent, 36, 8);
      }
      catch (Exception strE)
      {
      }

      if (skeyword.indexOf("PART") == 0)
        offset = 84;
    }

    if (offset == 0)
    {
      if (dmpContent[84] == 'D' && dmpContent[85] == '3' &&
          dmpContent[86] == 'I')
        offset = 84;
    }

    if (offset != 0)
    {
      for (int i = 0; i < 12; i++)
      {
        linkLevel[i] = dmpContent[offset + i];
      }
      return linkLevel;
    }
    return "NO DUMPFILE!".getBytes();
  }

  /**
   * @param dmpContent Dump File Content
   * @return array with ec-Level mc
   */
  public static byte[] getEcLevel(byte[] dmpContent)
  {
    // Returns the first 7-character run within the first 128 bytes that starts with a lowercase
    // letter and contains one of the listed markers, with whitespace trimmed. Returns null if none
    // matches. Reading 7 bytes means up to byte 133 may be read.
    String name;

    int length = 128;

    for (int i = 0; i < length; i++)
    {
      if ( (dmpContent[i] >= (byte) 'a') && (dmpContent[i] <= (byte) 'z'))
      {
        name = new String(dmpContent, i, 7);
        if (name != null && name.length() >= 5)
        {
          name = name.trim();
        }
        if (name.contains("peamc") ||
            name.contains("diamc") ||
            name.contains("drvmc") ||
            name.contains("ltomc") ||
            name.contains("emmmc") ||
            name.contains("rubbmc") ||
            name.contains("turmc"))
        {
          return name.getBytes();
        }
      }
    }
    return null;

  }

  /**
   * Counts entries the same way as the other walkers: 1 per plain section plus the stored count of
   * each id 28 section. A count outside 1 to 1278 returns the total so far. The walk also stops at
   * the end marker (which is counted), a negative length, a total above maxEntryCount, or a next
   * position outside the buffer.
   */
  protected int countEntries(byte [] entries)
  {
      int entryCount = 0;
      int len = 0, dataOffset =0, dataSize =0;
      long id, offsetTag;
      int i=0;
      while (i < entries.length - headerLength-8)
      {
          len = DataFormat.getValueAsIntMoto(entries, i+8);
          id = DataFormat.getValueAsShortMoto(entries,i+4);
          offsetTag = DataFormat.getValueAsShortMoto(entries,i+6);
          dataOffset = 0;
          if (id==28)
          {
            if (offsetTag == 1)
            	dataOffset =4;
            dataSize=DataFormat.getValueAsIntMoto(entries, i+entryBaseOffset+dataOffset);
            if ((dataSize <= 0) || (dataSize >= 1279))
                return entryCount;
            entryCount = entryCount + dataSize;
          }
          else  entryCount ++;
          if ((id==0x0B) || (len<0) || (entryCount > maxEntryCount))
          {
              break;
          }
          i = i + len + headerLength;
          // A negative i catches int overflow from a huge length field.
          if  ((i>=entries.length)||(i<0))
          {
              break;
          }
      }
      return entryCount;
  }

  /**
   * Returns the id of the section that holds entry n, which is 28 for every entry inside a group,
   * or 0 when the walk ends first. Groups with a count outside 1 to 1278 add no entries here.
   */
  protected int getEntryIdAtIndex(byte [] entries, int n)
  {
      int entryCount = 0;
      int len = 0, dataOffset =0, dataSize =0;
      long id, offsetTag;
      for (int i = 0; i < entries.length - headerLength-8; i = i + len + headerLength)
      {
          len = DataFormat.getValueAsIntMoto(entries, i+8);
          id = DataFormat.getValueAsShortMoto(entries,i+4);
          offsetTag = DataFormat.getValueAsShortMoto(entries,i+6);
          dataOffset = 0;
          if (id == 28)
          {
              if (offsetTag == 1)
            	  dataOffset =4;
              dataSize=DataFormat.getValueAsIntMoto(entries, i+entryBaseOffset+dataOffset);
              if ((dataSize > 0) && (dataSize < 1279))
                  entryCount = entryCount + dataSize;
          }
          else{
              entryCount ++;
          }
          if (entryCount > n)   // desired idx reached
          {
              return (int)id;
          }
          if (id == 0x0B){
              break;
          }
      }
      return 0;
  }

  /**
   * Walks over all entries and reports structure problems to the summary.
   */
  protected void validateEntries(byte [] entries)
  {
	  // Reports structure findings to the summary only and never changes the buffer or stops
	  // decoding. It ends with the counted total, taking the same counts as getEntryIdAtIndex.
	  if (
			  (this instanceof CartridgeMemoryDecoder) || 
			  (this instanceof FixedLayoutDumpDecoder)
		)
	  {
		  return;  // do not run the validation for these decoders
	  }
      int entryCount = 0;
      int len = 0, dataOffset =0, dataSize =0;
      long id, offsetTag;
      int i=0;
      while (i < entries.length - headerLength-8)
      {
          len = DataFormat.getValueAsIntMoto(entries, i+8);
          id = DataFormat.getValueAsShortMoto(entries,i+4);
          offsetTag = DataFormat.getValueAsShortMoto(entries,i+6);
          dataOffset = 0;
          if (DEBUG){
              System.out.println("Glob Offset: " + Integer.toHexString(i) +" ID:0x"+ Integer.toHexString((int)id) + "  SubID:" + offsetTag + " length:"+len+" ["+ Integer.toHexString(len)+"]");
          }
          if (id == 28)
          {
              if (offsetTag == 1){dataOffset = 4; }
              dataSize=DataFormat.getValueAsIntMoto(entries, i+entryBaseOffset+dataOffset);
              if ((dataSize > 0) && (dataSize < 1279))
                  entryCount = entryCount + dataSize;
          }
          else{
              entryCount ++;
          }

          if ( (id == 0xB)) // its the element 11 rec end
          {
              addSummary(DumpEntry.LABEL_CHECKING_STRUCTURE,DumpEntry.STATUS_PASSED, "Final Dump Element detected");
              break;
          }
          // A zero or negative length would make the walk stand still or go back, so it ends the
          // check here.
          if (len <= 0)
          {
              addSummary(DumpEntry.LABEL_CHECKING_STRUCTURE,DumpEntry.STATUS_FAILED, "Invalid Length field at Offset 0x" + Integer.toHexString(i));
              break;
          }
          if (entryCount > maxEntryCount)
          {
              addSummary(DumpEntry.LABEL_CHECKING_STRUCTURE,DumpEntry.STATUS_FAILED, "Entry count exceeds threshold at Offset 0x" + Integer.toHexString(i));
              break;
          }

          i = i+len+headerLength;
          if  ((i >= entries.length) || (i < 0))
          {
              addSummary(DumpEntry.LABEL_CHECKING_STRUCTURE,DumpEntry.STATUS_FAILED, "Invalid element size ("+len+") detected at offset " +Integer.toHexString(i));
              break;
          }
      }
      addSummary(DumpEntry.LABEL_CHECKING_STRUCTURE,DumpEntry.STATUS_PASSED, "Glob count:"+entryCount);
      return;
  }

  /**
   * Returns how many entries come before the first section with the given id and sub id, counting
   * groups by their stored count. For example, one plain section and then a group of 3 before the
   * match returns 4. Returns -1 when the end marker or the buffer end comes first.
   */
  protected int findEntryIndex(byte [] entries, int maxID, int maxSubID)
  {

    int len = 0;
    int skippedHeaders = 0;

    int i = 0;
    long id, offsetTag;
    for (i = 0; i < entries.length - headerLength - 8; i = i + len + headerLength)
    {
    	int dataOffset=0;
        len = DataFormat.getValueAsIntMoto(entries, i + 8);
        id = DataFormat.getValueAsShortMoto(entries, i + 4);
        offsetTag = DataFormat.getValueAsShortMoto(entries, i + 6);
        if ( ( (maxID == id) && (maxSubID == offsetTag)))
        {
          return skippedHeaders;
        }
              if (id == 28) {
                  if (offsetTag == 1) {
                      dataOffset = 4;
                  }
                  int dataSize = DataFormat.getValueAsIntMoto(entries, i + entryBaseOffset + dataOffset);
                  if ((dataSize > 0) && (dataSize < 1279))
                      skippedHeaders = skippedHeaders + dataSize;
              } else {
                  skippedHeaders = skippedHeaders + 1;
              }
        if ( (id == 0xB)) // its the element 11 rec end
        {
          break;
        }
      }
      return -1;

  }

  /**
   * Fills a slot table from fixed positions in the dump start block and from events already in the
   * list, then stores it as the dump header event. Any exception is only printed, so a failure
   * part way leaves the header unchanged or missing.
   */
  protected void buildHeaderEvent(LinkedList eventList, byte [] buffer)
  {
    // collect attributes of the dump into the header slots

    SlotTable st = new SlotTable();
    try
    {
      int startoffset = 0;
      startoffset = getDumpStartOffset(buffer);

      String shortProduct = new String (buffer, startoffset, 12);
      String longProduct = new String(buffer, startoffset+12, 12);
      // A long product name starting with "z" is shown as the short name's first character,
      // "XXXXXXX", and the trimmed long name in brackets.
      if (longProduct.startsWith("z"))
      {
    	  longProduct = shortProduct.substring(0,1) + "XXXXXXX (" + longProduct.trim() + ")";
      }
      st.setSlot(0, shortProduct);
      st.setSlot(1, longProduct);
      st.setSlot(6, new String(buffer,
                               startoffset + 40, 18));
      // The byte is signed, so values of 0x80 and above print as negative numbers.
      st.setSlot(7, Integer.toString( buffer[startoffset + 59]));

      st.setSlot(8, DataFormat.getLONGMoto( buffer, startoffset + 60));
      // Slot 2 is read at the fixed buffer position 0xFC with no time base, not relative to the
      // start offset.
      st.setSlot(2, DataFormat.getValueAsLtoTime(buffer, 0xFC, 0));
      st.setSlot(3, "0"); //always 0
      st.setSlot(4, DataFormat.getValueAsLtoTime(buffer, startoffset + 32,timeSince1970));
      st.setSlot(5, Integer.toString(DataFormat.getValueAsIntMoto(buffer, startoffset + 36)));
      
      // if VPD is available take the product id from it, else from the entry with ID 0x100
      Event eVPD = Blob.getEventByEndOfName(eventList, "VPD");
      
      // Without a VPD event, each entry is located and the first one whose leading short is 0x100
      // supplies the product name at nameOffset.
      if (eVPD == null)
      {
        int n = countEntries(buffer);
        int offset;
        for (int i = 0; i < n; i++)
        {
          offset = getEntryOffset(buffer, i);
            if (offset >= buffer.length)
            {
              break;
            }
             // ID in BigEndian
            int id = DataFormat.getValueAsShortMoto(buffer, offset);

            if (id == 0x100)
            {
              st.setSlot(9, new String(buffer, offset + nameOffset, 16));
              break;
            }
        }
      }else {

          EventElement productEl = eVPD.getEventElementByName("Product Id");
          if(productEl != null)
            st.setSlot (9, productEl.getFirst() );
      }

      if (eVPD != null)
      {

          EventElement snEl = eVPD.getEventElementByName("Sequence Number");
          if(snEl != null)
            st.setSlot(10, snEl.getFirst());

      }

      // Slot 11 is derived from getLinkLevel, which returns "NO DUMPFILE!" bytes when no link
      // level is found.
      st.setSlot(11, DataFormat.getFirmwareFromLinkLevel(getLinkLevel(buffer),false));
      
      Event eCartridge = Blob.getEventByEndOfName(eventList, "CM Cartridge MFG");
      
      if (eCartridge != null){
          EventElement snEE = eCartridge.getEventElementByName("Cartridge S/N");
          if (snEE != null) {
              st.setSlot(12, snEE.getFirst());
          }
      }

      if (eCartridge != null && eCartridge.getEventElementByName("Cartridge MFG") != null)
          st.setSlot(13, eCartridge.getEventElementByName("Cartridge MFG").getFirst());

      Event eHWConfig = Blob.getEventByEndOfName(eventList, "HW CONFIG");
      if (eHWConfig != null && eHWConfig.getEventElementByName("Host Type") != null)
          st.setSlot(14,eHWConfig.getEventElementByName("Host Type").getValue(0));

      Event eVpdCtrl = Blob.getEventByEndOfName(eventList, "VPD Control");
      if (eVpdCtrl != null)
      {
          EventElement timeEl = eVpdCtrl.getEventElementByName("Time Stamp Life");
          if (timeEl != null)
              st.setSlot(15, timeEl.getFirst());
      }

      Event eCM = Blob.getEventByEndOfName(eventList, "CM Mechanism Related");   
      if (eCM != null)
      {
          EventElement volser = eCM.getEventElementByName("Volser");   
          if (volser != null)
              st.setSlot(16, volser.getFirst());
      }

      if (eVPD != null) {
          EventElement volser = eVPD.getEventElementByName("Lib. Inp. Serial Number");
          if (volser != null) {
              st.setSlot(17, volser.getFirst());
          }
      }

      if (eVPD != null) {
          EventElement canSnEl = eVPD.getEventElementByName("can_sn");
          if (canSnEl != null) {
              st.setSlot(18, canSnEl.getFirst());
          }
      }

      // flag is set when any "PO(count)" of the VPD Engineering Log is greater than "Power On Count"
      int poCountOverLimit = 0;
      
      if (eVpdCtrl != null) {
        EventElement poCount = eVpdCtrl.getEventElementByName("Power On Count");
        if (poCount != null) {
          String poCountVal = poCount.getFirst();
          st.setSlot(20,poCountVal);

          Event eVpdEngLog = Blob.getEventByEndOfName(eventList, "VPD Engineering Log");
          if (eVpdEngLog != null){
            EventElement poCountLog = eVpdEngLog.getEventElementByName("PO(count)");
            if (poCountLog != null) {

      		  // Values are compared as integers, so a non-numeric value throws and the outer catch
      		  // drops the rest of the header.
      		  for (int pos = 0; pos < poCountLog.getValuesListSize(); pos++) 	{
                if ((Integer.valueOf(poCountLog.getValue(pos))).compareTo(Integer.valueOf(poCountVal)) > 0)
      	                poCountOverLimit = 1;
      		   }
            }
          }
        }
      }
      // Slot 21 is "1" when any "PO(count)" in the VPD Engineering Log exceeds the VPD Control
      // power-on count, and "0" otherwise, also when either event is missing.
      if (poCountOverLimit == 0){
          st.setSlot(21, "0");
      }else{
          st.setSlot(21, "1");
      }
      
      Event eModeSense84 = Blob.getEventByEndOfName(eventList, "Mode Sense Page: 11: Medium Partition Page");
      if (eModeSense84 != null) {
              EventElement partDefFlag = eModeSense84.getEventElementByName("ADDITIONAL PARTITIONS DEFINED");
              if (partDefFlag != null) {
                  st.setSlot(19, partDefFlag.getFirst());
              }
      }

      byte[] slotBytes = st.toByteArray();
      Event eDump = Blob.getEventByEndOfName(eventList, "DUMP Header" );
      // An existing DUMP Header event is overwritten and decoded again; otherwise the slots are
      // added as a new blob entry.
      if (eDump != null)
      {
        eDump.storeEvent(slotBytes,0);
        decodeEvent(eDump);
      }
      else
      {
        addBlobEntry(eventList, slotBytes, 0, slotBytes.length, 1347245380, 1);
      }
    }
    catch (Exception e)
    {
      System.err.println("Error during ceate header:"+e.toString());
    }

  }

  /**
   * Walks mode pages from byte 60 and adds each complete page as a blob entry whose sub id is its
   * page code. A page code of 0x0E in the low 6 bits means a 16-bit code follows: 0xCE01 and
   * 0xCE02 are 20 bytes, and others are 4 plus the length at +2. All other pages are 2 plus the
   * length byte at +1. For example, bytes 0x01 0x0A give page 1 of 12 bytes.
   */
  public void buildSubListFromModeSense(LinkedList eventList, byte entry[])
  {
    int offset = 60;
    try {
        while (true) {
          int subType = (int) entry[offset];
          int lenField = 0;
          if ((subType & 0x3F) == 0x0E) {
            subType = DataFormat.getValueAsShortMoto(entry, offset);
            switch (subType) {
              case 0xce01:
              case 0xce02:
                 lenField = 20;
              break;

              default:
                  lenField = 4 + DataFormat.getValueAsShortMoto(entry, offset + 2);
              break;
            }
          }
          else {
            lenField = 2 + DataFormat.getByteValueAsInt(entry[offset + 1]);
          }
          // A zero page code or length ends the walk, so padding after the last page is not read.
          if ( (lenField == 0) || (subType == 0))
          {
            break;
          }
          if (offset + lenField <= entry.length) {
              addBlobEntry(eventList, entry, offset, lenField, -805043199, subType);
          }
          offset = offset + lenField;
          if (offset >= entry.length)
          {
            break;
          }
          // Page 0x3D is the last one read; an exception from reading past the end also ends the
          // walk without a summary entry.
          if (0x3D == subType)
              break;   // no data after subtype 61
        }
    }
    catch (Exception e)
    {
    }
    return;
  }

  /*
   * Splits the mode sense pages by the page sizes listed under the symbol key _kSTAMODEPG.
   */
  public void buildSubListFromModeSenseByUsingDDS(LinkedList eventList, byte entry[])
  {
      int offsetList = 1;
      try {
          String[] data = getSymbols().getValuesForKey("KEY1=_kSTAMODEPG");
          if (data != null)
          {
              int intBodySize;
              for (int offset = 40; offset < entry.length && offsetList < data.length; offset += intBodySize, offsetList++)
              {
                  String formatLine = data[offsetList];
                  if (formatLine == null){ return; }

                  intBodySize = Integer.valueOf(Pattern.compile("[\\s]+").split(formatLine)[1]);

                  // Lines that both start with "-1" and end with "-T" only advance the offset.
                  // Other blocks are added when they end before the entry's last byte.
                  if ((!formatLine.endsWith("-T") || !formatLine.startsWith("-1")) && offsetList > 3) {
                      int subType = DataFormat.getByteValueAsInt(entry[offset]) & 0x3F;
                      // When bit 0x40 of the first byte is set, the code becomes page * 256 + next
                      // byte. For example, 0x4E 0x01 gives 0x0E01.
                      if ((DataFormat.getByteValueAsInt(entry[offset]) & 0x40) !=0 ){
                          subType = subType * 256 + DataFormat.getByteValueAsInt(entry[offset+1]);  // MSB * 256 + LSB
                      }

                      if ( (intBodySize == 0) || (subType == 0)){
                          return;
                      }

                      if (offset + intBodySize < entry.length) {
                          addBlobEntry(eventList, entry, offset, intBodySize, -805043199, subType);
                      }
                  }
              }
              return;
          }
      }
      catch (Exception e)
      {

      }
  }

  /**
   * Copies ID and value of all entries of the buffer that are accepted by the access control list
   * into the target array and returns the number of copied entries. Nothing is copied unless a
   * descriptor element for id 0x37 exists. The target gets one byte 0x37, then 10 bytes per
   * accepted entry: a 2-byte id and an 8-byte value. The first 4 source bytes are skipped.
   */
  protected int copyAcceptedEntries(byte[] buffer, byte[] target, int offset,
                                      int length)
  {
        // Copies ID and value of all entries of the buffer that are accepted
        // by the access control list into the target array.
        // Returns the number of copied entries.

        int maxID = 10162, globId = 0x37;
        int targetOffset = 0;
        int copiedEntries = 0;
        
        if (descriptor.getDescriptorElementByID(-805043967, globId) == null)
        {
            return copiedEntries; // no data ID descriptor found
        }
        int path = offset;
        target[targetOffset++] = (byte) globId;
        path += 4;
        
        // The loop body runs at least once, even for a zero length. Each source entry is a 2-byte
        // id, with the value size in the byte at +3, then that many value bytes.
        do{
            boolean idIsAccepted = false;
            
            // read the ID from the buffer
            int id = DataFormat.getValueAsShortMoto(buffer, path);
            // get the size of the entry
            int padSize = buffer[path + 3];

            // Ids are matched as lowercase hex followed by "h", for example 0x1A2 becomes "1a2h";
            // ACL key 40 accepts every id.
            String matchLongID = Integer.toHexString(id) + "h";
            if (AclKeyChecker.contains(40, blob.ACLKeyList))
            {
            	idIsAccepted = true;
            }
            else {
            	String entryFlag = MatchList.getMatchListEntry(maxID,matchLongID,descriptor.getMatchList(),blob.ACLKeyList,null, null);
            	if ((entryFlag!= null) && (entryFlag.length()>0))
            	{
            		idIsAccepted = true;

            	}
            }

            if(idIsAccepted == true)
            {
                copiedEntries++;
                DataFormat.setUSHORT(id, target, targetOffset);
                targetOffset += 2;
                path += 4;
                // The value bytes are read as one big-endian number and only its low 64 bits are
                // stored.
                DataFormat.setULONGLONG(DataFormat.getBigIntegerMoto(buffer, path, padSize).longValue(),
                                        target, targetOffset);
                targetOffset += 8;
            }
            else
            {
                path += 4;
            }
            path +=padSize;
        }while(path - offset < length);
        return copiedEntries;
  }

  /**
   * Locates the cartridge memory in the entry, adds each attribute as blob entry
   * and builds a table with the differences between the sorted statistic records.
   */
  public void buildSubListFromCartrigdeMemory(LinkedList eventList, byte entry[], int codeOffset)
  {
    // The cartridge memory decoder reads the cartridge memory image inside this entry. It adds the
    // whole image and then each attribute from the attribute index as blob entries. Statistic
    // records are collected and emitted as one table sorted by their key, with differences to the
    // previous record. Attribute offsets are relative to codeOffset, which the second marker
    // search moves.
    int offsetEnd = 0xFFFF;
    int offsetStart = 0;
    int recordFormat = 4;
    int elementID = -1073676031;
    LinkedList statisticRecords = new LinkedList();

    try
    {
      // first start marker
      for (int i = codeOffset; (i < 800) && (i < entry.length - 20); i++)
      {
          // The first marker is a short of 0x0001, 0x1001, 0x2001, 0x3001 or 0x8001 followed by
          // the short 64, searched before byte 800; its position starts the first attribute index.
          if (((DataFormat.getValueAsShortMoto(entry, i) == 0x2001)
              || (DataFormat.getValueAsShortMoto(entry, i) == 0x1001)
              || (DataFormat.getValueAsShortMoto(entry, i) == 0x0001)
              || (DataFormat.getValueAsShortMoto(entry, i) == 0x3001)
              || (DataFormat.getValueAsShortMoto(entry, i) == 0x8001)) && (DataFormat.getValueAsShortMoto(entry, i + 2) == 64))
          {
            offsetStart = i;
            break;
          }
      }

      // the second start marker lies 64 bytes behind the base of the attribute offsets
      for (int count = 4 + offsetStart; (count < 800) && (count < entry.length - 20); count++)
      {
          if (((DataFormat.getValueAsShortMoto(entry, count) == 0x2001)
                  || (DataFormat.getValueAsShortMoto(entry, count) == 0x1001)
                  || (DataFormat.getValueAsShortMoto(entry, count) == 0x0001)
                  || (DataFormat.getValueAsShortMoto(entry, count) == 0x3001)
                  || (DataFormat.getValueAsShortMoto(entry, count) == 0x8001)) && (DataFormat.getValueAsShortMoto(entry, count + 2) == 64))
        {
          // When a second marker is found, the image base is 64 bytes before it; otherwise the
          // passed codeOffset is kept.
          codeOffset = count - 64;
          break;
        }
      }

      // No first marker means no cartridge memory, so nothing is added.
      if (offsetStart == 0)
      {
        return;
      }

      addBlobEntry(eventList, entry, codeOffset, entry.length - codeOffset, elementID, 0x2000);

      // Index entries are 4 bytes: an id and an offset from the base. 0xFFF ends the index and
      // 0xFFE is skipped. Each attribute's own length is at its +2, and offsetEnd ends up at the
      // 0xFFF target or just past the last attribute.
      for (; offsetStart < entry.length; offsetStart += 4)
      {
        int attributeID = DataFormat.getValueAsShortMoto(entry, offsetStart);
        if (attributeID == 0xFFF)
        {
          offsetEnd = DataFormat.getValueAsShortMoto(entry, offsetStart + 2) + codeOffset;
          break;
        }
        if (attributeID != 0xFFE)
        {
          int attributeOffset = DataFormat.getValueAsShortMoto(entry, offsetStart + 2) + codeOffset;
          int attributeLength = DataFormat.getValueAsShortMoto(entry, attributeOffset + 2);
          offsetEnd = attributeOffset + attributeLength;
          if (attributeID >= 0x108 && attributeID <= 0x10B)
          {
            byte[] record = new byte[attributeLength];
            for (int k = 0; k < attributeLength; k++)
            {
              record[k] = entry[attributeOffset + k];
            }
            statisticRecords.add(record);
          }
          else
          {
            addBlobEntry(eventList, entry, attributeOffset, attributeLength, elementID, attributeID);
          }
        }
      }

      int previousID = -1;
      int tableOffset = -1;
      // A second index starts at offsetEnd. Ids from 0xFF0 to 0xFFF and repeats of the previous id
      // are skipped, and 0xFFF or 0xFFE gives the offset of a further table.
      for (int pos = offsetEnd; pos < entry.length; pos += 4)
      {
        int attributeID = DataFormat.getValueAsShortMoto(entry, pos);
        if (attributeID == 0xFFF || attributeID == 0xFFE)
        {
          tableOffset = codeOffset + DataFormat.getValueAsShortMoto(entry, pos + 2);
          break;
        }
        if ((attributeID < 0xFF0 || attributeID > 0xFFF) && attributeID != previousID)
        {
          int attributeOffset = DataFormat.getValueAsShortMoto(entry, pos + 2) + codeOffset;
          int attributeLength = DataFormat.getValueAsShortMoto(entry, attributeOffset + 2);
          if (attributeID >= 0x108 && attributeID <= 0x10B
              || attributeID >= 0x1108 && attributeID <= 0x110B
              || attributeID >= 0x2108 && attributeID <= 0x210B)
          {
            byte[] record = new byte[attributeLength];
            for (int k = 0; k < attributeLength; k++)
            {
              record[k] = entry[attributeOffset + k];
            }
            statisticRecords.add(record);
            // Statistic records from the 0x11xx range switch to format 5 and those from the 0x21xx
            // range to format 6, which moves the sort key from 24 to 32.
            if (attributeID >= 0x1108 && attributeID <= 0x110B)
            {
              recordFormat = 5;
            }
            if (attributeID >= 0x2108 && attributeID <= 0x210B)
            {
              recordFormat = 6;
            }
          }
          int subID = DataFormat.getValueAsShortMoto(entry, attributeOffset);
          if (subID == 0x9103)
          {
            // remove the 4 byte gaps between the 8 blocks of 24 eight byte values
            int valueCount = 24;
            // Closes the 4-byte gaps in place, so later readers of this entry see the compacted
            // layout. With base = attribute + 16, the second block moves from base + 196 to base +
            // 192, the third from base + 388 to base + 384, and so on for 7 blocks.
            int base = 16 + attributeOffset;
            int from = base + 8 * valueCount + 4;
            int to = base + 8 * valueCount;
            for (int k = 1; k < 8; k++)
            {
              System.arraycopy(entry, from, entry, to, 8 * valueCount);
              from = from + 8 * valueCount + 4;
              to += 8 * valueCount;
            }
          }
          addBlobEntry(eventList, entry, attributeOffset, attributeLength, elementID, subID);
        }
        previousID = attributeID;
      }

      // search the attribute table marker 0x8400 behind the table offset
      int searchPos = 0;
      // A table marked by 0x8400 within 200 bytes of tableOffset holds a list start at its +2. The
      // list's 4-byte (id, offset) pairs are added until 0xFFE or 0xFFF.
      while (tableOffset + searchPos < entry.length - 2)
      {
        if (DataFormat.getValueAsShortMoto(entry, tableOffset + searchPos) == 0x8400)
        {
          int tableStart = tableOffset + searchPos;
          int listStart = tableStart + DataFormat.getValueAsShortMoto(entry, tableStart + 2);
          if (listStart < entry.length)
          {
            int k = 0;
            while (listStart + k * 4 + 4 <= entry.length)
            {
              int attributeID = DataFormat.getValueAsShortMoto(entry, listStart + k * 4);
              int attributeOffset = DataFormat.getValueAsShortMoto(entry, listStart + k * 4 + 2);
              if (attributeID == 0xFFE || attributeID == 0xFFF || listStart + k * 2 + codeOffset >= entry.length)
              {
                break;
              }
              int dataOffset = attributeOffset + codeOffset;
              addBlobEntry(eventList, entry, dataOffset, DataFormat.getValueAsShortMoto(entry, dataOffset + 2), elementID,
                           attributeID);
              k++;
            }
          }
          break;
        }
        if (++searchPos > 200)
        {
          break;
        }
      }

      if (statisticRecords.size() > 0)
      {
        int keyOffset = 24;
        if (recordFormat == 5 || recordFormat == 6)
        {
          keyOffset = 32;
        }
        // sort the records by the value at keyOffset
        for (int i = 0; i < statisticRecords.size() - 1; i++)
        {
          // Orders the records by the 4-byte key at keyOffset, smallest first, by swapping pairs.
          for (int j = i + 1; j < statisticRecords.size(); j++)
          {
            byte[] first = (byte[]) statisticRecords.get(i);
            byte[] second = (byte[]) statisticRecords.get(j);
            int firstKey = DataFormat.getValueAsIntMoto(first, keyOffset);
            if (DataFormat.getValueAsIntMoto(second, keyOffset) < firstKey)
            {
              statisticRecords.set(i, second);
              statisticRecords.set(j, first);
            }
          }
        }
        // Each slot is sized from the first record: the record followed by 48 bytes of
        // differences.
        byte[] table = new byte[(((byte[]) statisticRecords.get(0)).length + 48) * statisticRecords.size()];
        for (int i = 0; i < statisticRecords.size(); i++)
        {
          byte[] record = (byte[]) statisticRecords.get(i);
          for (int k = 0; k < record.length; k++)
          {
            table[i * (record.length + 48) + k] = record[k];
          }
        }
        // behind each record the differences to the previous record are stored
        for (int i = 0; i < statisticRecords.size() - 1; i++)
        {
          // Record i+1's trailing 48 bytes hold the absolute differences to record i. Six fields
          // are stored at steps of 8: two longs at key+4 and key+12, two ints at key+20 and
          // key+24, and two shorts at key+28 and key+30. The first record's slot stays zero.
          byte[] previous = (byte[]) statisticRecords.get(i);
          byte[] current = (byte[]) statisticRecords.get(i + 1);
          long previousValue = DataFormat.getValueAsLongMoto(previous, keyOffset + 4);
          long currentValue = DataFormat.getValueAsLongMoto(current, keyOffset + 4);
          int diffOffset = (i + 1) * (previous.length + 48) + previous.length;
          DataFormat.setUnsignedLONG(absDiff(currentValue, previousValue), table, diffOffset);
          long previousValue2 = DataFormat.getValueAsLongMoto(previous, keyOffset + 12);
          DataFormat.setUnsignedLONG(absDiff(DataFormat.getValueAsLongMoto(current, keyOffset + 12), previousValue2), table,
                                     diffOffset + 8);
          long previousValue3 = DataFormat.getValueAsIntMoto(previous, keyOffset + 20);
          DataFormat.setUnsignedLONG(absDiff(DataFormat.getValueAsIntMoto(current, keyOffset + 20), previousValue3), table,
                                     diffOffset + 16);
          long previousValue4 = DataFormat.getValueAsIntMoto(previous, keyOffset + 24);
          DataFormat.setUnsignedLONG(absDiff(DataFormat.getValueAsIntMoto(current, keyOffset + 24), previousValue4), table,
                                     diffOffset + 24);
          long previousValue5 = DataFormat.getValueAsShortMoto(previous, keyOffset + 28);
          DataFormat.setUnsignedLONG(absDiff(DataFormat.getValueAsShortMoto(current, keyOffset + 28), previousValue5), table,
                                     diffOffset + 32);
          long previousValue6 = DataFormat.getValueAsShortMoto(previous, keyOffset + 30);
          DataFormat.setUnsignedLONG(absDiff(DataFormat.getValueAsShortMoto(current, keyOffset + 30), previousValue6), table,
                                     diffOffset + 40);
        }
        int subID = 0x300;
        if (recordFormat == 5 || recordFormat == 6)
        {
          subID = 0x310;
        }
        addBlobEntry(eventList, table, 0, table.length, elementID, subID);
      }
      return;
    }
    catch (Exception e)
    {
      addSummary(DumpEntry.LABEL_DECODING_BINARY, DumpEntry.STATUS_FAILED, "Cartridge memory attributes incomplete");
    }
  }

  /**
   * Returns the distance between two values without regard to order; for example, 3 and 10 give 7.
   */
  protected long absDiff(long a, long b)
  {
     if (a >= b)
       return a - b;
     else
       return b - a;
  }
  /**
   * Does nothing here; buildEventListFromFile calls it only for FibreDumpDecoder with tag 0x5A and
   * version 0, and that entry is not added by any other path.
   */
  public void decodeFibreFrames(LinkedList eventList, byte [] entry, int offset, int length, int id, int subID)
  {
  }

  /*
   * @return time of dump creation
   */
  public String calculateDumpTime(byte[] dataBuffer, int offset)
  {
  	// A non-zero time base reads the field as time since 1970 from that base; otherwise it is read
  	// as an LTO time with no base.
  	if (timeSince1970!=0)
	  return  DataFormat.getValueAsTimeSince1970(dataBuffer,offset,timeSince1970);
  	else
  	  return DataFormat.getValueAsLtoTime(dataBuffer,offset,0);
  }

  /**
   * Returns the decompressed buffer of the current run, or null outside buildEventListFromFile.
   */
  public byte[] getDataBuffer()
  {
    return dataBuffer;
  }

}
