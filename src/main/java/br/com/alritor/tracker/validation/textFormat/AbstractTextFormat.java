/*
 * Shared state for input masks. text holds the raw accepted characters and formattedText the
 * string shown to the user, and subclasses keep the two in step through the protected setters.
 * Subclasses decide what each key code does in accept(int), and the string form and numeric
 * getters build on that.
 */
package br.com.alritor.tracker.validation.textFormat;

public abstract class AbstractTextFormat implements ITextFormat {

//Variables
    private String text = "";
    private String formattedText = "";


//Getters
    public String getText(){
        return text;
    }

    protected void setText(String text){
        this.text = text;
    }

    public String getFormattedText(){
        return formattedText;
    }
    protected void setFormattedText(String formattedText){
        this.formattedText = formattedText;
    }

//Getters O Types
    public Double getToDouble(){
        // This parses the raw text, without the mask separators.
        return Double.parseDouble(text);
    }

    public Float getToFloat(){
        return Float.parseFloat(text);
    }

    /**
     * Empty text throws NumberFormatException, as does a value beyond int range, such as eleven
     * digits.
     */
    public Integer getToInt() {
        return Integer.parseInt(text);
    }

    public Long getToLong(){
        return Long.parseLong(text);
    }

//Methods
    // 48..57 are the characters '0'..'9'
    public static String ToNumber(int key){
        return key >= 48 && key <= 57 ?
                String.valueOf((char) key) :
                 "";
    }

    @Override
    public abstract boolean validate();

    @Override
    public abstract boolean accept(int key);

    @Override
    public boolean accept(String string) {
        // Each char is passed as its code. Characters accepted before a rejected one stay applied.
        for (char c : string.toCharArray()){
            if(!accept(c))
                return false;
        }
        return true;
    }

    public void clear() {
        text = "";
        formattedText = "";
    }

}
