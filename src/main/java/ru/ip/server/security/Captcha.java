/*
 * An EntityDTO for the sys_captcha entity that exposes its text content and image attachment id
 * through typed accessors on the "content" and "imageFile" fields.
 */
package ru.ip.server.security;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;

public class Captcha extends EntityDTO {

  public static final String CONTENT_FIELD = "content";
  public static final String IMAGE_FILE_FIELD = "imageFile";

  public Captcha() {
    super(CacheManager.getInstance().getEntityDescription("sys_captcha"));
  }

  /**
   * Rebuilds a Captcha from a generic record using its entity type id and field list.
   */
  public Captcha(EntityDTO captchaDto) {
    super(captchaDto.getEntityTypeId(), captchaDto.getFieldList());
  }

  public String getContent() {
    return getAsString(CONTENT_FIELD);
  }

  public void setContent(String content) {
    set(CONTENT_FIELD, content);
  }

  public Integer getImageAttachmentId() {
    return getAsInteger(IMAGE_FILE_FIELD);
  }

  public void setImageAttachmentId(Integer attachmentId) {
    set(IMAGE_FILE_FIELD, attachmentId);
  }

}
