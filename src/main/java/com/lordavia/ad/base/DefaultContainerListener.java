/*
 * Gives a concrete no-op ContainerListener, since that interface declares no methods.
 */
package com.lordavia.ad.base;

public class DefaultContainerListener implements AdContainer.ContainerListener{
}
