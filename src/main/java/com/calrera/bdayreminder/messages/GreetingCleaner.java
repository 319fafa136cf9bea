/*
 * Cleans greeting text by trimming it and then cutting off at most one known leading phrase and
 * one known trailing phrase. The phrase lists are stored as Base64 and decoded to UTF-8 once, when
 * the single shared instance is built. clean trims the input and passes it to stripAffixes, which
 * checks the prefix list and then the suffix list in their current order. Each matched entry is
 * moved to the front of its list, so later calls test it first. Two helpers also pull an id out of
 * a facebook.com address and render a calendar day as a 1900-MM-DD string, using the nested
 * Padding class.
 */
package com.calrera.bdayreminder.messages;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class GreetingCleaner
{
  private static final String TAG = GreetingCleaner.class.getSimpleName();
  /**
   * Created lazily by getInstance; every later call returns this same object, so the reordered
   * lists are shared by all callers.
   */
  private static GreetingCleaner instance;
  /**
   * Holds the Base64 text until decodeAllLists replaces each entry with its decoded form; the
   * order changes at run time as matches move to the front.
   */
  private final List<String> prefixes = new LinkedList<>();
  private final List<String> suffixes;

  private GreetingCleaner()
  {
    this.prefixes.add("VWxhbmcgdGFodW4g");
    this.prefixes.add("SGFyaSBKYWRpIA==");
    this.prefixes.add("VGFuZ2dhcCB3YXJzYW7DqSA=");
    this.prefixes.add("QWRsYXcnbmcgTmF0YXdoYW4gbmkg");
    this.prefixes.add("Um/EkWVuZGFuIG9kIA==");
    this.prefixes.add("RGVpei1oYS1ibG9heiA=");
    this.prefixes.add("QW5pdmVyc2FyaSBkZSA=");
    this.prefixes.add("UGVuLWJsd3lkZCA=");
    this.prefixes.add("S2FzdXRhamEg");
    this.prefixes.add("Q3VtcGxlYcOxb3MgZGUg");
    this.prefixes.add("TmFza2nEnXRhZ28gZGUg");
    this.prefixes.add("S2FhcmF3YW4gbmkg");
    this.prefixes.add("RsO4w7BpbmdhcmRhZ3VyIGhqw6Eg");
    this.prefixes.add("QW5uaXZlcnNhaXJlIGRlIA==");
    this.prefixes.add("SmllcmRlaSBmYW4g");
    this.prefixes.add("QnJlaXRobMOhIA==");
    this.prefixes.add("QW5pdmVyc2FyaW8gZGUg");
    this.prefixes.add("SXNhYnVrdXJ1IHknYW1hdnVrbyB5YSA=");
    this.prefixes.add("Q29tcGxlYW5ubyBkaSA=");
    this.prefixes.add("Um9qYsO7bmEg");
    this.prefixes.add("RGllcyBOYXRhbGlzIGRlIA==");
    this.prefixes.add("RGUgdmVyamFhcmRhZyB2YW4g");
    this.prefixes.add("VmVyamFhcmRhZyB2YW4g");
    this.prefixes.add("VXJvZHppbnkgdcW8eXRrb3duaWthOiA=");
    this.prefixes.add("QW5pdmVyc8OhcmlvIGRlIA==");
    this.prefixes.add("Wml1YSBkZSBuYcWfdGVyZSBhIGx1aSA=");
    this.prefixes.add("RGl0w6tsaW5kamEgZSA=");
    this.prefixes.add("Um9qc3RuaSBkYW4gb3NlYmUg");
    this.prefixes.add("S8OkeXR0w6Rqw6RuIA==");
    this.prefixes.add("U2luaCBuaOG6rXQgY+G7p2Eg");
    this.prefixes.add("zqTOsSDOs861zr3Orc64zrvOuc6xIM+Ezr/PhSA=");
    this.prefixes.add("0JTQt9C10L3RjCDQvdCw0YDQvtC00LfRltC90LDRniA=");
    this.prefixes.add("0KDQvtC20LTQtdC90LjRj9GCINC00LXQvSDQvdCwIA==");
    this.prefixes.add("0KDQvtC00LXQvdC00LXQvSDQvdCwIA==");
    this.prefixes.add("0JTQtdC90Ywg0YDQvtC20LTQtdC90LjRjyA=");
    this.prefixes.add("0JfQvtC00YDTr9C30Lgg");
    this.prefixes.add("4Lin4Lix4LiZ4LmA4LiB4Li04LiU4LiC4Lit4LiHIA==");
    this.prefixes.add("4Z6Q4Z+S4Z6E4Z+D4Z6A4Z+G4Z6O4Z6+4Z6PIOGemuGelOGen+GfiyA=");

    this.suffixes = new LinkedList<>();
    
    this.suffixes.add("IHNlIFZlcmphYXJzZGFn");
    this.suffixes.add("IGFkbMSxIGJpcmluaW4gQWQgR8O8bsO8");
    this.suffixes.add("IG3DoSBuYXJvemVuaW55");
    this.suffixes.add("cyBmw7hkc2Vsc2RhZw==");
    this.suffixes.add("cyBHZWJ1cnRzdGFn");
    this.suffixes.add("IHPDvG5uaXDDpGV2");
    this.suffixes.add("J3MgYmlydGhkYXk=");
    this.suffixes.add("Lg==");
    this.suffixes.add("KHIpZW4gdXJ0ZWJldGV0emVh");
    this.suffixes.add("IGhpJ2FyYW1ib3R5");
    this.suffixes.add("IGltYSByb8SRZW5kYW4u");
    this.suffixes.add("IMOhIGFmbcOmbGk=");
    this.suffixes.add("J3MgQmlydGhkYXk=");
    this.suffixes.add("IHN2aW4gZHppbcWhYW5hcyBkaWVudQ==");
    this.suffixes.add("J3MgR2ltdGFkaWVuaXM=");
    this.suffixes.add("IHN6w7xsZXTDqXNuYXBqYQ==");
    this.suffixes.add("IHNpbiBidXJzZGFn");
    this.suffixes.add("IHNpbiBmw7hkc2Vsc2RhZw==");
    this.suffixes.add("bmluZyB0dWcnaWxnYW4ga3VuaQ==");
    this.suffixes.add("IG3DoSBuYXJvZGVuaW55");
    this.suffixes.add("IHN5bnR5bcOkcMOkaXbDpC4=");
    this.suffixes.add("cyBmw7ZkZWxzZWRhZw==");
    this.suffixes.add("IERvxJ91bSBHw7xuw7w=");
    this.suffixes.add("INCw0YLRgtGLINKb0L7Qu9C00LDQvdGD0YjRi9C90YvSoyDRgtGD0pPQsNC9INC60q/QvdGW");
    this.suffixes.add("LdC9INGC06nRgNGB06nQvSDTqdC006nRgA==");
    this.suffixes.add("INC00LDQvdCw0YEg0YHQu9Cw0LLQuCDRgNC+0ZLQtdC90LTQsNC9Lg==");
    this.suffixes.add("INGB0LLRj9GC0LrRg9GUINCU0LXQvdGMINC90LDRgNC+0LTQttC10L3QvdGP");
    this.suffixes.add("LSjhg5gp4YOhIOGDk+GDkOGDkeGDkOGDk+GDlOGDkeGDmOGDoSDhg5Phg6bhg5Q=");
    this.suffixes.add("LdWrINWu1bbVttWk1bXVodW2INaF1oDVqA==");
    this.suffixes.add("4KSV4KWLIOCknOCkqOCljeCkruCkpuCkv+CkqHx8fOCkqOClh+CkquCkvuCksuClgA==");
    this.suffixes.add("4KSa4KS+IOCkteCkvuCkouCkpuCkv+CkteCkuHx8fOCkruCksOCkvuCkoOClgA==");
    this.suffixes.add("4KSV4KS+IOCknOCkqOCljeCkruCkpuCkv+CkqHx8fOCkueCkv+CkqOCljeCkpuClgA==");
    this.suffixes.add("4KewIOCmk+CmquCmnOCmviDgpqbgpr/gpqh8fHzgpoXgprjgpq7gp4Dgpq/gprzgpr4=");
    this.suffixes.add("4KaP4KawIOCmnOCmqOCnjeCmruCmpuCmv+CmqHx8fOCmrOCmvuCmguCmsuCmvg==");
    this.suffixes.add("4Kim4Ki+IOConOCoqOCoruCopuCov+CoqHx8fOCoquCpsOConOCovuCorOCpgA==");
    this.suffixes.add("4Kqo4KuLIOCqnOCqqOCrjeCqruCqpuCqv+CqteCquHx8fOCql+CrgeCqnOCqsOCqvuCqpOCrgA==");
    this.suffixes.add("4KyZ4K2N4KyV4KywIOCsnOCsqOCtjeCsruCspuCsv+CsqHx8fOCsk+CsoeCsvOCsv+Cshg==");
    this.suffixes.add("LeCuh+CuqeCvjSDgrqrgrr/grrHgrqjgr43grqQg4K6o4K6+4K6z4K+NfHx84K6k4K6u4K6/4K604K+N");
    this.suffixes.add("4LCv4LGK4LCV4LGN4LCVIOCwquCxgeCwn+CxjeCwn+Cwv+CwqOCwsOCxi+CwnOCxgXx8fOCwpOCxhuCwsuCxgeCwl+CxgQ==");
    this.suffixes.add("4LSo4LWN4LSx4LWGIOC0nOC0qOC1jeC0ruC0puC0v+C0qOC0gnx8fOC0ruC0suC0r+C0vuC0s+C0gg==");
    this.suffixes.add("4Lac4LeaIOC2i+C2tOC2seC3iuC2r+C3kuC2seC2unx8fOC3g+C3kuC2guC3hOC2vQ==");
    this.suffixes.add("4oCL4oCL");
    this.suffixes.add("64uY7J2YIOyDneydvA==");
    this.suffixes.add("55qE55Sf5pel");
    this.suffixes.add("44GV44KT44Gu6KqV55Sf5pel");
    this.suffixes.add("4LKw4LK14LKwIOCyueCzgeCyn+CzjeCyn+CzgeCyueCyrOCzjeCyrA==");
    this.suffixes.add("LeCmj+CmsCDgppzgpqjgp43gpq7gpqbgpr/gpqg=");

    // Must run last in the constructor, after both lists are filled, so that matching never sees
    // the encoded text.
    decodeAllLists();
  }

  public static GreetingCleaner getInstance()
  {
    if (null == instance) {
      instance = new GreetingCleaner();
    }
    return instance;
  }

  // Strips the first matching prefix and suffix; a matched entry is moved to the front of its list.
  private String stripAffixes(String message)
  {
    if ((null == message) || (0 == message.length())) {
      return message;
    }
    String aStr = message;
    // Counts the entries checked before the match; zero means the match is already first and no
    // reordering is needed.
    int index = 0;
    for (String candidate : this.prefixes)
    {
      if (!aStr.startsWith(candidate)) {
        index++;
      }
      else {
        // Only the first matching prefix in the current list order is removed. If two entries
        // could both match, which one wins depends on earlier moves to the front.
        aStr = removePrefix(aStr, candidate);
        
        if (index > 0)
        {
          this.prefixes.remove(candidate);
          this.prefixes.add(0, candidate);
        }
        
        // The break is required: the list was just changed during a for-each loop, and going on
        // would throw ConcurrentModificationException.
        break;
      }
    }
    
    index = 0;
    // Suffixes are tested against the text left after the prefix was removed, so one call can
    // strip both ends.
    for (String candidate : this.suffixes)
    {
      if (aStr.endsWith(candidate))
      {
        aStr = removeSuffix(aStr, candidate);
        
        if (index > 0)
        {
          this.suffixes.remove(candidate);
          this.suffixes.add(0, candidate);
        }
        
        break;
      }
      
      index++;
    }
    
    // The result is not trimmed again, so a space between the name and a removed phrase stays in
    // the output.
    return aStr;
  }
  
  private static String removePrefix(String aStr, String prefix)
  {
    if ((null != aStr) && (null != prefix) && 
      (aStr.startsWith(prefix))) {
      // Cuts only when the text really starts with prefix; null in either argument returns aStr
      // unchanged.
      return aStr.substring(prefix.length());
    }
    return aStr;
  }
  
  private static String removeSuffix(String aStr, String suffix)
  {
    if ((null != aStr) && (null != suffix) && 
      (aStr.endsWith(suffix))) {
      return aStr.substring(0, aStr.length() - suffix.length());
    }
    return aStr;
  }
  
  private void decodeAllLists()
  {
    decodeList(this.prefixes);
    decodeList(this.suffixes);
  }
  
  private static void decodeList(List<String> items)
  {
    int listSize = items.size();
    // Replaces each entry in place by index, so the list keeps its size and its order.
    for (int i = 0; i < listSize; i++) {
      items.set(i, decodeBase64(items.get(i)));
    }
  }
  
  public String clean(String message)
  {
    if ((null == message) || (0 == message.length())) {
      return message;
    }
    // Trimming first lets prefixes and suffixes match text that came with stray outer whitespace.
    message = message.trim();
    return stripAffixes(message);
  }
  
  public String extractFacebookId(String anEmail) {
    String facebookId = removePrefix(anEmail, "b");
    facebookId = removeSuffix(facebookId, "@facebook.com");
    return facebookId;
  }
  
  public String formatBirthday(Calendar cal)
  {
    // Fields 2 and 5 are Calendar.MONTH, which counts from zero, and DAY_OF_MONTH. For March 5: 2
    // + 1 = 3 pads to "03" and 5 to "05", giving "1900-03-05". The year is always the fixed 1900.
    return "1900-" + Padding.padIntLeftWith(cal.get(2) + 1, 2, '0') + 
      '-' + Padding.padIntLeftWith(cal.get(5), 2, '0');
  }
  

  private static String decodeBase64(String stringToDecode)
  {
    String decoded;
    // Flag 0 is Base64.DEFAULT.
    byte[] rawBytes = Base64.decode(stringToDecode, 0);
    try {
      decoded = new String(rawBytes, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Falls back to the platform default charset only if UTF-8 is reported as unsupported.
      decoded = new String(rawBytes);
    }
    
    return decoded;
  }
  
  private static final class Padding
  {
    public static String padLeft(String s, int numChars)
    {
      if (s == null) {
        return null;
      }
      // Right-justifies s in a field numChars wide by adding leading spaces; text already that
      // long or longer comes back unchanged.
      return String.format("%" + numChars + "s", new Object[] { s });
    }
    
    public static String padLeftWith(String s, int padding, char aChar) {
      if (s == null) {
        return null;
      }
      
      String str = padLeft(s, padding);
      // Every space is replaced, including any that were inside s, not only the padding. For
      // example, 7 with width 2 becomes " 7" and then "07".
      return str.replace(' ', aChar);
    }
    
    public static String padIntLeftWith(int i, int padding, char aChar) {
      return padLeftWith(String.valueOf(i), padding, aChar);
    }
  }
}
