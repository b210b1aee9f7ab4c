package pl.net.cylator.eremiza.service.ipc;

parcelable ServiceConfiguration;
