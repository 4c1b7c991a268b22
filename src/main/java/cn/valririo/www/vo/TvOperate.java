/*
 * Holds one board operate, both as a POS terminal sends it in JSON and as it is saved in
 * SharedPreferences: the kind of operate, the number called with its message, and two lists of
 * numbers. Gson fills and reads the fields directly. MainHandler removes expired entries from the
 * two lists in place, and either list may be null.
 */
package cn.valririo.www.vo;

import java.io.Serializable;
import java.util.List;

public class TvOperate implements Serializable {

  // 发送数据的 POS 终端 IP
  private String clientIp;

  private int operateType;

  private String operateTypeDesc;

  private String numberName;

  private String callMsg;

  private TvMarkVo callTvMarkVo;

  // 制作中
  private List<TvMarkVo> prepareTvMarkVoList;

  // 待取餐
  private List<TvMarkVo> waitTvMarkVoList;

  /**
   * Lets Gson and the tests create an empty operate before its fields are set.
   */
  public TvOperate() {

  }

  public String getClientIp() {
    return clientIp;
  }

  /**
   * TvServiceReceiveData calls this with the socket's remote address, which overwrites any value
   * the terminal's JSON carried.
   */
  public void setClientIp(String clientIp) {
    this.clientIp = clientIp;
  }

  public int getOperateType() {
    return operateType;
  }

  public void setOperateType(int operateType) {
    this.operateType = operateType;
  }

  public String getOperateTypeDesc() {
    return operateTypeDesc;
  }

  public void setOperateTypeDesc(String operateTypeDesc) {
    this.operateTypeDesc = operateTypeDesc;
  }

  public String getNumberName() {
    return numberName;
  }

  public void setNumberName(String numberName) {
    this.numberName = numberName;
  }

  public String getCallMsg() {
    return callMsg;
  }

  public void setCallMsg(String callMsg) {
    this.callMsg = callMsg;
  }

  public TvMarkVo getCallTvMarkVo() {
    return callTvMarkVo;
  }

  public void setCallTvMarkVo(TvMarkVo callTvMarkVo) {
    this.callTvMarkVo = callTvMarkVo;
  }

  public List<TvMarkVo> getPrepareTvMarkVoList() {
    return prepareTvMarkVoList;
  }

  public void setPrepareTvMarkVoList(List<TvMarkVo> prepareTvMarkVoList) {
    this.prepareTvMarkVoList = prepareTvMarkVoList;
  }

  public List<TvMarkVo> getWaitTvMarkVoList() {
    return waitTvMarkVoList;
  }

  public void setWaitTvMarkVoList(List<TvMarkVo> waitTvMarkVoList) {
    this.waitTvMarkVoList = waitTvMarkVoList;
  }
}
