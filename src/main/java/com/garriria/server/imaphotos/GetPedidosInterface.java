/*
 * Receives the merged local Order list from GetPedidosWorkerTask.
 */
package com.garriria.server.imaphotos;

import com.garriria.imaphotos.Order;

import java.util.List;

public interface GetPedidosInterface {
    void callbackGetPedidos(List<Order> list);
}
