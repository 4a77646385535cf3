package com.lordavia.commonapi.entiy;

/**
 * Answer of oaid-cert/check_version; nothing reads its fields.
 */
public class UpdateOaidConfigResult {
}
