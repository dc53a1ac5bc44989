package cloud.ixlalor.gateway.plugin.api.context;

import cloud.ixlalor.gateway.dto.Rule;
import cloud.ixlalor.gateway.dto.invoker.ServiceInvoker;

import io.micrometer.core.instrument.Timer;

import java.io.Serializable;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Only the builder constructs this, since no no-arg constructor exists. Setters make it mutable,
 * and equals/hashCode cover every field, so changing currentRetryTimes alters a stored instance's
 * hash.
 */
@Builder
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class GatewayContext implements Serializable {

	/**
	 * <p>
	 * If you don't explicitly declare a writeObject(ObjectOutputStream) and readObject(ObjectInputStream),
	 * then the serialized stream will contain the serialVersionUID value of the base Class.
	 * </p>
	 */
	private static final long serialVersionUID = 8668695964617280718L;

	/**
	 * 存储查询到的规则信息体，而不是 List 列表
	 */
	private Rule rule;

	/**
	 * 当前重试次数
	 */
	private int currentRetryTimes;

	/**
	 * 是否灰度流量
	 */
	private boolean gray;

	/**
	 * 统计相关信息体
	 */
	private Timer.Sample timerSample;

	/**
	 * 请求协议的名称，用于统一获取对用的 LoadBalancer 信息体
	 */
	private String protocol;

	/**
	 * 用于调用提供者服务提供者的 Invoker 句柄
	 *
	 */
	private ServiceInvoker invoker;

}
