/*
 * Carries one order's customer, address and delivery data in public fields. It has no methods, so
 * nothing is checked, and unset fields stay null or 0.
 */
package com.garriria.imaphotos;

public class DatosHolder {
    public String nombre;
    public String cp;
    public String direccion;
    public String telefono;
    public String obs;
    public String localidad;
    public String provincia;
    public String apellido;
    public String mail;
    public String pais;
    public String pedidoId;
    public int cantidad;
    public int idMetodoEnvio;
    public float importe;
}
