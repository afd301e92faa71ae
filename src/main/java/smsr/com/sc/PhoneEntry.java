package smsr.com.sc;

/**
 * A phone contact entry.  Used for storing data and checkbox
 */
public class PhoneEntry {
 public String name;
 public String number;
 Boolean selected = false;
 
 /**
  * Flips the selection; an entry starts unselected.
  */
 public void entryClicked() {
  selected = !selected;
 }

}
