/*
 * Server exception tied to one code line; the line number is optional and set after construction,
 * and both end up in the message.
 */
package ru.ip.server.exception;

public class CodeCompilationException extends ServerException {

  private final String codeLine;
  private Integer lineNo;

  public CodeCompilationException(String message, String codeLine) {
    super(message);
    this.codeLine = codeLine;
  }

  public CodeCompilationException(String message, String codeLine, Exception e) {
    super(message, e);
    this.codeLine = codeLine;
  }

  public String getCodeLine() {
    return codeLine;
  }

  public Integer getLineNo() {
    return lineNo;
  }

  public void setLineNo(Integer lineNo) {
    this.lineNo = lineNo;
  }

  @Override
  public String getMessage() {
    return ((lineNo != null) ? ("line " + lineNo + ": ") : "") + super.getMessage() + ":\n" + codeLine;
  }

}
