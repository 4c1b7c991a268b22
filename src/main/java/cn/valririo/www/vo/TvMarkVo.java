/*
 * Holds one row of values, set through plain getters and setters: a number name, order type and
 * source, a delivery type, a date-time string and two stay times. Equality and hashing use
 * numberName alone, so hash-based collections keep one object per numberName.
 */
package cn.valririo.www.vo;

import java.io.Serializable;
import java.util.Objects;

public class TvMarkVo implements Serializable {


  private String numberName;

  private String orderType;

  private String orderSource;

  private Integer deliveryType;

  // 时间(已处理好格式)
  private String dateTime;

  /**
   * Primitive int, so it reads 0 until set, while deliveryType can stay null.
   */
  private int prepareTvMarkNoStayTime;

  private int waitGetTvMarkNoStayTime;




  /**
   * Leaves every reference field null and both stay times 0.
   */
  public TvMarkVo() {

  }

  public String getNumberName() {
    return numberName;
  }

  public void setNumberName(String numberName) {
    this.numberName = numberName;
  }

  public String getOrderType() {
    return orderType;
  }

  public void setOrderType(String orderType) {
    this.orderType = orderType;
  }

  public String getOrderSource() {
    return orderSource;
  }

  public void setOrderSource(String orderSource) {
    this.orderSource = orderSource;
  }

  public Integer getDeliveryType() {
    return deliveryType;
  }

  public void setDeliveryType(Integer deliveryType) {
    this.deliveryType = deliveryType;
  }

  public String getDateTime() {
    return dateTime;
  }

  public void setDateTime(String dateTime) {
    this.dateTime = dateTime;
  }

  public int getPrepareTvMarkNoStayTime() {
    return prepareTvMarkNoStayTime;
  }

  public void setPrepareTvMarkNoStayTime(int prepareTvMarkNoStayTime) {
    this.prepareTvMarkNoStayTime = prepareTvMarkNoStayTime;
  }

  public int getWaitGetTvMarkNoStayTime() {
    return waitGetTvMarkNoStayTime;
  }

  public void setWaitGetTvMarkNoStayTime(int waitGetTvMarkNoStayTime) {
    this.waitGetTvMarkNoStayTime = waitGetTvMarkNoStayTime;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Uses getClass rather than instanceof, so a subclass instance never equals a TvMarkVo.
    if (o == null || getClass() != o.getClass()) return false;
    TvMarkVo tvMarkVo = (TvMarkVo) o;
    // Other fields are ignored, and two objects whose numberName is null count as equal.
    return Objects.equals(numberName, tvMarkVo.numberName);
  }

  @Override
  public int hashCode() {
    // Agrees with equals: equal numberName values give equal hashes, and a null numberName hashes
    // to 0.
    return Objects.hashCode(numberName);
  }
}
