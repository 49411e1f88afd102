package netty.config;

/**
 * Type of the channel attribute Constant.HEARTBEAT_RECONN.
 */
public class AttributeMapParam {
}
