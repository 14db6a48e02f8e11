/*
 * Contract for masks that turn key input into raw and formatted text.
 */
package br.com.alritor.tracker.validation.textFormat;

public interface ITextFormat {

    boolean validate();

    boolean accept(int key);

    boolean accept(String string);

    void clear();

    String getFormattedText();

    String getText();

}
