/*
 * Contract for handling an urgent message and reporting it read.
 */
package com.telsaro.services.controladores;

public interface IControladorNotificacionesNoIgnorables {
	public void procesaMensaje(String msg);
	public void alLeerMensaje(String msg);
}
